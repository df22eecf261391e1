/*
 * Plain holder of string fields for one record, with no methods.
 */
package com.oblania.school.stmanager;

class todo {

    String id;
    String stno;
    String stname, stclass;
    String tel, tel2, cpr;
    String note;

}
