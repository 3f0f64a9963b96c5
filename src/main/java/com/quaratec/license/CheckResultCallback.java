package com.quaratec.license;

import com.android.vending.licensing.StrictPolicy;

/*
 * This is small interface for callbacking to license
 * checking results.
 * */
public interface CheckResultCallback 
{
  // success codes
  public static final int STATUS_OK = 0;
  // app not allowed to work
  public static final int STATUS_DENY = 1;
  // application error occured
  public static final int STATUS_ERROR = -1;
  
  
  /*
   * This method can be used for catching query result
   * policy = license policy cookie
   * code   = status code
   * reason = string reason
   * */
  public abstract void accessResult( StrictPolicy policy,
                                     int code, 
                                     String reason );
}
