/*
 * Holds one user's identity fields and permission flags, starting with the values of a user that
 * was not found. user_id starts as "0" and user_not_found as true, and every other flag starts
 * false. The strings other than user_id start null.
 */
package com.oblania.school.stmanager;

class user_info {

    String user_id = "0";
    String user_name;
    String user_group_id;
    String user_group_name;
    String user_group_caption;
    String user_cpr;
    String user_password;
    String user_android_id;

    boolean user_active = false;
    boolean user_admin = false;

    boolean user_group_perm_clinic = false;
    boolean user_group_perm_social = false;
    boolean user_group_perm_guide = false;
    boolean user_group_perm_supervision = false;
    boolean user_group_perm_admin = false;

    boolean user_group_perm_clinic_super = false;
    boolean user_group_perm_social_super = false;
    boolean user_group_perm_guide_super = false;
    boolean user_group_perm_supervision_super = false;
    boolean user_group_perm_admin_super = false;

    boolean user_group_perm_att_own = false;
    boolean user_group_perm_att_all = false;
    boolean user_not_found = true;


}
