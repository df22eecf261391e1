/*
 * Holds three version strings, for stdb, empdb and timetable, all null until set.
 */
package com.oblania.school.stmanager;

class verdb {

    String stdb;
    String empdb;
    String timetable;

}
