/*
 * Plain set of string fields for one record, with no behavior.
 */
package com.oblania.school.stmanager;

class empdb {
    String ID;
    String dep;
    String enname;
    String code;
    String cpr;
    String tel1, tel2;
    String chronic_diseases;
    String active;

    String stname;
}
