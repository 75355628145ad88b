/*
 * Opens a URL in a particular third-party browser by probing two custom LOADURL intent actions.
 * openUCBrowser first looks for activities that answer the first action. If there are any, it
 * picks the matching package with the highest three-part versionName and launches it through
 * openUCMobile. If there are none, it repeats the search for the second action and launches
 * through openUCweb, which also picks the extra format by versionCode. judgeBiggestVersionName
 * does the version comparison, and the boolean result reports whether startActivity succeeded.
 */
package com.talderex.group.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

public class UcUtils {

    /**
     * The best version starts at "0.0.0", so a package wins only if its lower-cased name contains
     * the checked substring and its versionName has three numeric parts strictly greater than the
     * current best; for example "10.2.1" replaces "9.8.0". A non-numeric part throws
     * NumberFormatException, which is caught, and that package is skipped. If no package
     * qualifies, packageName stays null and is still passed on. Returns false when neither action
     * resolves.
     */
    public static boolean openUCBrowser(String url, Context context){
        boolean isOpenSuccessful = false ;
        Intent intent = new Intent("com.UCMobile.intent.action.LOADURL");
        // The flags are MATCH_DEFAULT_ONLY | GET_RESOLVED_FILTER. The list is empty when no app
        // declares this action.
        List<ResolveInfo> rList = context.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        if(rList.size() > 0 ){
                  
              String packageName = null ;
              String versionName = "0.0.0";
              for(int j = 0; j < rList.size() ; j ++){
                  String pkgName = rList.get(j).activityInfo.packageName ;
                  try {
                      PackageInfo pi = context.getApplicationContext().getPackageManager().getPackageInfo(pkgName, 0);
                      String temVersionName = pi.versionName ;
                      boolean isBiggerVerName = judgeBiggestVersionName(temVersionName,versionName);
                      if(isBiggerVerName && pkgName.toLowerCase(Locale.ENGLISH).contains("uc")){
                          packageName = pkgName;
                          versionName = temVersionName;
                      }
                  } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                      e.printStackTrace();
                  }
                  
              }
              isOpenSuccessful = openUCMobile(url, context, packageName);
        }else{
            // This second action is tried only when the first one had no matching activities.
            Intent UCwebIntent = new Intent("com.uc.browser.intent.action.LOADURL");
            rList = context.getApplicationContext().getPackageManager().queryIntentActivities(UCwebIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
                  
              if(rList.size() > 0 ){
                    
                  String packageName = null ;
                  String versionName = "0.0.0";
                  for(int j = 0; j < rList.size() ; j ++){
                      String pkgName = rList.get(j).activityInfo.packageName ;
                      try {
                          PackageInfo pi = context.getApplicationContext().getPackageManager().getPackageInfo(pkgName, 0);
                          String temVersionName = pi.versionName ;
                          boolean isBiggerVerName = judgeBiggestVersionName(temVersionName,versionName);
                          if(isBiggerVerName && pkgName.toLowerCase(Locale.ENGLISH).contains("uc")){
                              packageName = pkgName;
                              versionName = temVersionName;
                          }
                      } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                          e.printStackTrace();
                      }
                  }
                  isOpenSuccessful = openUCweb(url, context, packageName);
                  
              }
        }
        return isOpenSuccessful ;
    }

    /**
     * versionCode stays 0 when the package is not found, which selects the bare url form. The "pd"
     * extra carries this app's package name after the "addon:" prefix. Returns true only if
     * startActivity did not throw ActivityNotFoundException.
     */
    private static boolean openUCweb(String url, Context context, String packageName){
        boolean isOpen = false ;
        int versionCode = 0 ;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pi.versionCode ; 
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent UCwebIntent = new Intent("com.uc.browser.intent.action.LOADURL");
        // Version codes below 30 get the bare url and newer ones get the ext:cm_page/ prefix. The
        // later put repeats the prefix for newer versions only.
        if(versionCode < 30){
            UCwebIntent.putExtra("UC_LOADURL",url);  
        } else {
            UCwebIntent.putExtra("UC_LOADURL", "ext:cm_page/" + url);
        }
        UCwebIntent.putExtra("time_stamp",System.currentTimeMillis());   
        if(versionCode >= 30) UCwebIntent.putExtra("UC_LOADURL", "ext:cm_page/" + url);
        UCwebIntent.putExtra("pd", "addon:" +context.getPackageName()); 
        // setPackage limits delivery to the chosen package.
        UCwebIntent.setPackage(packageName);
        UCwebIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(UCwebIntent);
            isOpen = true ;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return isOpen ;
    }

    /**
     * Always sends the bare url, with no version check and no time_stamp extra, unlike openUCweb.
     */
    private static boolean openUCMobile(String url, Context context, String packageName) {
        boolean isOpen = false ;
        Intent UcMobileIntent = new Intent("com.UCMobile.intent.action.LOADURL");
        UcMobileIntent.putExtra("UC_LOADURL", url);
        UcMobileIntent.putExtra("pd", "addon:" + context.getPackageName()); 
        UcMobileIntent.setPackage(packageName);
        UcMobileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(UcMobileIntent);
            isOpen = true ;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            isOpen= false ;
        }
        return isOpen ;
    }
    
    /**
     * Compares major, then minor, then patch as integers, and returns true only when curVerName is
     * strictly greater. For "1.10.0" against "1.9.5", the majors are equal and 10 > 9, so the
     * result is true, where a string comparison would say false. Equal versions, empty strings, or
     * any part count other than three give false. A part such as "0-beta" makes Integer.valueOf
     * throw NumberFormatException to the caller.
     */
    private static boolean judgeBiggestVersionName(String curVerName, String initVerName){
        boolean isCurVerBigger = false;
        if(TextUtils.isEmpty(curVerName) || TextUtils.isEmpty(initVerName) ) return false ; 
        String[] curVerSplit = curVerName.split("\\.");
        String[] InitVerSpilt = initVerName.split("\\.");
        if(curVerSplit.length == 3 && InitVerSpilt.length == 3){
            if(Integer.valueOf(curVerSplit[0]) > Integer.valueOf(InitVerSpilt[0])){
                isCurVerBigger = true ;
            }else if( Integer.valueOf(curVerSplit[0]).equals(Integer.valueOf(InitVerSpilt[0]))){
                if(Integer.valueOf(curVerSplit[1]) > Integer.valueOf(InitVerSpilt[1])){
                    isCurVerBigger = true ;
                }else if(Integer.valueOf(curVerSplit[1]).equals(Integer.valueOf(InitVerSpilt[1]))){
                    if(Integer.valueOf(curVerSplit[2]) > Integer.valueOf(InitVerSpilt[2])){
                        isCurVerBigger = true ;
                    }else{
                        isCurVerBigger = false ;
                    }
                }else{
                    isCurVerBigger = false ;
                }
            }else{
                isCurVerBigger = false ;
            }
        }
        return isCurVerBigger ;
    }
}
