/*
 * Integer ids for data-binding variable names. _all is 0, and each other name has its own fixed
 * index from 1 to 9.
 */
package com.elberix;

public class BR {
  public static final int _all = 0;
  public static final int handsupViewModel = 1;
  public static final int viewmodel = 2;
  public static final int chatFragment = 3;
  public static final int errorModel = 4;
  public static final int checkUnique = 5;
  public static final int errorFragment = 6;
  public static final int message = 7;
  public static final int user = 8;
  public static final int pptviewmodel = 9;
}
