/*
 * Plain string fields for one record; the visit screen reads several of them to fill its header.
 */
package com.oblania.school.stmanager;

class stdb {
    String stclass;
    String code;
    String stno, stname;
    String cpr;
    String tel, tel2;
    String chronic_diseases;
}
