/*
 * Plain holder of string fields, all package-visible, with no methods or logic of its own.
 */
package com.oblania.school.stmanager;

class timetable {
    String Day_No;
    String Hour_No;
    String Tch_Sc_No;
    String Crs_Cd;
    String Sec_Nm, Nam;
    String Grp_Cd;
    String idTimeTable;
    String Mjr_Cd;
    String Sem_No;
    String Room_Cd;
    String Event1;
}
