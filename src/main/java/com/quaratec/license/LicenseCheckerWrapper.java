package com.quaratec.license;

import android.content.Context;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.StrictPolicy;

/**
 * This class represents wrapper around standard LicenseChecker 
 * for Market server.
 * */
public class LicenseCheckerWrapper 
{
  // android market checker
  private LicenseChecker  m_license_checker;
  // license policy cookie
  private StrictPolicy    m_policy;
  
  /**
   * One StrictPolicy is shared with the checker, so getPolicy returns the object the checker fills
   * with server responses.
   */
  public LicenseCheckerWrapper(final Context ctx,
                               final String license_pub_key  )
  {
    m_license_checker = null;
    m_policy = null;
    m_policy = new StrictPolicy();
    m_license_checker = new LicenseChecker( ctx, 
                                            m_policy, 
                                            license_pub_key );
  }
  

  /*
   * This method sends asynchronous queries to the 
   * license server. Be sure to check incoming policy
   * */
  public void sendLicenseQuery(final CheckResultCallback cb)
  {
	  // Every outcome reaches cb with the shared policy; only applicationError supplies a reason
	  // string, the others pass null.
	  m_license_checker.checkAccess(new LicenseCheckerCallback() {
			/*
	     * This method allows access
	     * */
	    @Override
	    public void allow () {
	      // set positive result
	      cb.accessResult( m_policy, 
	                       CheckResultCallback.STATUS_OK, 
	                       null );
	    }
	    
	    /*
	     * This method disallows access
	     * */
	    @Override
	    public void dontAllow () {
	      // set negative result
	      cb.accessResult( m_policy, 
	                       CheckResultCallback.STATUS_DENY, 
	                       null );
	    }
	    
	    /*
	     * Reports the application error code as a string.
	     * */
	    @Override
	    public void applicationError (ApplicationErrorCode errorCode) {
	      // set error code
	      cb.accessResult( m_policy, 
	                       CheckResultCallback.STATUS_ERROR, 
	                       errorCode.toString() );
	    }
	  });
  }

  /**
   * Starts an AsyncTask, so this must be called on the UI thread; the delegate is answered there
   * too.
   */
  public void requestLicense(LicenseActivationDelegate delegate, String devinfo) {
	  new LicenseOnlineActivation(delegate).execute(devinfo);
  }


  /*
   * Method returns current client policy
   * */
  public StrictPolicy getPolicy()
  {  return m_policy;  }
  
  /*
   * This method returns current client checker
   * */
  public LicenseChecker getChecker()
  { return m_license_checker; }
  
  /**
   * Lets the checker release its resources; call when the owner is being destroyed.
   */
  public void destroy()
  {
    m_license_checker.onDestroy();
  }
}
