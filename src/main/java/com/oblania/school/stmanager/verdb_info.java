/*
 * Holds five version strings, all null until set; update_data reads alldbs and pics from
 * Functions.latest_verdb_info.
 */
package com.oblania.school.stmanager;

class verdb_info {

    String pics;
    String stdb;
    String empdb;
    String timetable;
    String alldbs;

}
