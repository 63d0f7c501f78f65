/*
 * Static helpers shared across the app cover byte and hex string conversion, MD5 hashing, file
 * reading and writing under external storage, phone and app identity strings, date arithmetic,
 * network and location checks, and GPS track maths. No instance state exists: static initialisers
 * fill the month and weekday resource tables once, and the public isNeedUpdateFw flag is the only
 * mutable shared value. Several methods chain internally: calcPasswordMd5 builds on stringToMD5,
 * writeTxtToFile calls makeFilePath, which calls makeRootDirectory, CalcGpsDistance uses rad, and
 * isPointInPolygon relies on isPointOnLine, Multiply and isIntersect. The remaining helpers
 * translate sport-mode codes between app, device and server numbering, and scale battery readings
 * by device name.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;

public class SysUtils {
	
	private static final String TAG = "SysUtils";
	
	/**
	 * String resource ids for month names in calendar order, so index 0 is January and 11 is
	 * December, matching Calendar.MONTH values.
	 */
	private static int[] month_desc_set;
	static {
		month_desc_set = new int[]{ 
				R.string.chart_period_month_jan,
				R.string.chart_period_month_feb,
				R.string.chart_period_month_mar,
				R.string.chart_period_month_apr,
				R.string.chart_period_month_may,
				R.string.chart_period_month_jun,
				R.string.chart_period_month_jul,
				R.string.chart_period_month_aug,
				R.string.chart_period_month_sep,
				R.string.chart_period_month_oct,
				R.string.chart_period_month_nov,
				R.string.chart_period_month_dec };
	}
	
	/**
	 * Public mutable flag that starts as true; no method in this class reads or changes it, so its
	 * meaning rests with callers.
	 */
	public static boolean isNeedUpdateFw = true;
	
	/**
	 * Returns the resource id, not the text; index must be 0 to 11 or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getMonthDes(int index) {
		return month_desc_set[index];
	}
	
	/**
	 * Weekday resource ids starting at Sunday, so index 0 to 6 lines up with Calendar.DAY_OF_WEEK
	 * minus one.
	 */
	private static int[] week_desc_set;
	static {
		week_desc_set = new int[]{ 
				R.string.sunday,
				R.string.monday,
				R.string.tuesday,
				R.string.wendy,
				R.string.thursday,
				R.string.friday,
				R.string.saturday};
	}
	
	public static int getWeekDes(int index) {
		return week_desc_set[index];
	}
	
	/**
	 * Splits the int into four bytes, least significant first (little-endian): 0x12345678 gives
	 * {0x78, 0x56, 0x34, 0x12}.
	 */
	public static byte[] int2byte(int res) {
		byte[] targets = new byte[4];
		int v1 = res & 0xFF;
		int v2 = (res>>8) & 0xFF;
		int v3 = (res>>16) & 0xFF;
		int v4 = (res>>>24);

		targets[0] = (byte) (v1);	// 最低位  
		targets[1] = (byte) (v2);
		targets[2] = (byte) (v3);
		targets[3] = (byte) (v4);
		return targets;
	}
	
	/**
	 * Looks up the display name through the contacts PhoneLookup filter URI, which matches numbers
	 * the way the contacts provider does rather than by exact string. Returns an empty string for
	 * an empty number, no cursor or no match; a null phoneNum throws NullPointerException at the
	 * length check.
	 */
	public static String getContactNameFromPhoneBook(Context context, String phoneNum) {
		if(phoneNum.length() == 0) {
			return "";
		}
		
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { 
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.NUMBER	
		};
		String contactName = "";
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNum)
		);
		Cursor phones = cr.query(
				uri,
				projection, 
				null, 
				null, 
				null);
		if (phones != null) {
			if(phones.getCount() > 0) {
				// Only the first matching contact is used when several share the number.
				if(phones.moveToFirst()) {
					contactName = phones.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));	
					phones.close();				
				}			
			}		
		}
		
		return contactName;
	}
	
	public static String get_nation_code(Context context) {
	    // Upper-cased so the SIM's ISO country code compares against the entries of the
	    // CountryCodes array.
	    final String CountryID=((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
	    String[] Countries=context.getResources().getStringArray(R.array.CountryCodes);
	    for( int i=0;i<Countries.length;i++ ){
	        // Each entry is split on commas; field 1 is matched against the ISO code and field 0
	        // is returned, so entries need at least two fields or g[1] throws. The first match
	        // wins, and no match returns an empty string.
	        String[] g=Countries[i].split(",");
	        if(g[1].trim().equals(CountryID.trim()))
	        {
	        	return g[0];
	        }
	    }
	    return "";
			
	}
	
	public static boolean fileIsExists(String filePathName){
		try{
			// Returns false both when the path is absent and when checking it throws, so callers
			// cannot tell the two apart.
			File f = new File(filePathName);
			if(f.exists()){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			return false;
		}
	}
	
	public static boolean deleteFile(String filePathName) {
		try{
			File file = new File(filePathName);
			if(file.exists()) {
				// Result is the outcome of File.delete; a missing file or an exception both yield
				// false.
				return file.delete();
			}
		}catch(Exception e) {
		}
		return false;
	}
	
	  public static  String createSDCardDir(String strDir){  
	        String strRet = "";
	        // Without mounted external storage nothing is created and an empty string is returned.
	        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){  
	            File sdcardDir =Environment.getExternalStorageDirectory();  
	            // strDir is appended as-is, so it must start with a path separator, e.g. "/logs"
	            // gives the storage root followed by /logs. The path is returned even if mkdirs
	            // fails.
	            strRet = sdcardDir.getPath() + strDir;
	            File  path1 = new File(strRet);
	            if (!path1.exists()) {
	                path1.mkdirs();
	            }  
	               
	        }  
	           
	        return strRet;
	    }  
	  
	  // ascii转换成为字符串
	  public static String hexStr2Str(String hexStr) { 
			// Turns pairs of hex digits into bytes and decodes them with the platform charset,
			// e.g. "4142" gives bytes 0x41 0x42. Digits are looked up in an upper-case table, so
			// only 0-9 and A-F map as intended, and an odd trailing digit is ignored because the
			// byte count is length / 2.
			String string = hexStr; 
			String str = "0123456789ABCDEF"; 
			char[] hexs = string.toCharArray(); 
			byte[] bytes = new byte[string.length() / 2]; 
			int n; 
			for (int i = 0; i < bytes.length; i++) { 
					n = str.indexOf(hexs[2 * i]) * 16; 
					n += str.indexOf(hexs[2 * i + 1]); 
					bytes[i] = (byte) (n & 0xff); 
			} 
			return new String(bytes); 
	}
	
	
	/**
	 * Each byte becomes two upper-case hex digits followed by a space, so {0x0A, 0xFF} gives "0A
	 * FF " with a trailing space; null gives an empty string.
	 */
	public static String printHexString(byte[] b) {
		String retString = ""; 
		if (b == null) {
			return retString;
		}
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xFF treats the byte as unsigned, so -1 prints as FF instead of
			// ffffffff.
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			retString += hex.toUpperCase() + " ";
		}
		return retString;
	}
	
	public static int hexToDecimal(String hexString) {
		int retInt = 0;
		

		// A 0x prefix is added and the regex then strips one leading 0x or 0X, so plain input like
		// "1A" parses to 26. Any parse failure is printed and 0 is returned, which looks the same
		// as a real zero.
		hexString = "0x" + hexString.trim();
		try {
			// 移除可能滴前缀
			hexString = hexString.replaceAll("^0[x|X]", "");
			
			retInt = Integer.parseInt(hexString, 16);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retInt;
	}
	
	public static String macIdToMacString(long macid) {
		// Lower-case hex with no padding or colons, so leading zero digits are dropped: 0x0A0B
		// gives "a0b".
		return Long.toHexString(macid);
	}
	
	public static void writeFileSdcardFile(String fileName,String write_str){   
         try{ 
          // Creates or truncates the file, then writes the string using the platform default
          // charset; errors are only printed.
          FileOutputStream fout = new FileOutputStream(fileName); 
          byte [] bytes = write_str.getBytes();   
   
          fout.write(bytes);
          fout.close();  
         }  
   
        catch(Exception e){  
             e.printStackTrace();
        }  
   } 
   public static String readFileSdcardFile(String fileName){ 
         String res="";   
         try{ 
           FileInputStream fin = new FileInputStream(fileName);   
           // The buffer is sized from available() and filled with one read call, then decoded as
           // UTF-8; any failure returns an empty string.
           int length = fin.available();   
           byte [] buffer = new byte[length];   
           fin.read(buffer);     
           res = EncodingUtils.getString(buffer, "UTF-8");
           
           fin.close();     
          } 
   
          catch(Exception e){  
        	  e.printStackTrace();
          }  
          return res;
   }

    public static byte[] readFileSdcardFileBuffer(String fileName){
        // Same read as readFileSdcardFile but returns the raw bytes; if the file cannot be opened
        // the result is null, not an empty array.
        byte [] buffer = null;
        try{
            FileInputStream fin = new FileInputStream(fileName);
            int length = fin.available();
            buffer = new byte[length];
            fin.read(buffer);
            fin.close();
        }

        catch(Exception e){
            e.printStackTrace();
        }
        return buffer;
    }

	public static String stringToMD5(String plainText) {

		byte[] secretBytes = null;
		try {
			// Hashes the UTF-8 bytes, so the result does not depend on the platform charset;
			// either checked exception makes the method return null.
			secretBytes = MessageDigest.getInstance("MD5").digest(plainText.getBytes("UTF-8"));
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		// Each digest byte becomes two lower-case hex digits, padding values below 16 with a zero,
		// giving a 32-character string for MD5's 16 bytes.
		StringBuilder md5code = new StringBuilder(secretBytes.length * 2);
		for(byte b: secretBytes) {
			int bi = b & 0xff;
			if(bi < 16) {
				md5code.append("0");
			}
			md5code.append(Integer.toHexString(bi));
		}
		return md5code.toString();
	}

	public static String createUID() {
		// Random version 4 UUID in its 36-character hyphenated form.
		UUID uuid = UUID.randomUUID(); //生成伪随机的UUID 
		return uuid.toString();  
	}

	private static final String PASSWORD_SALT = "abcdef";

	public static String calcPasswordMd5(String password) {
		// The result is MD5(password + MD5(salt)): the salt is hashed first and its 32 hex
		// characters are appended before the second hash, so changing the constant or the order
		// changes every result.
		String salt = stringToMD5(PASSWORD_SALT);
		
		String string = password + salt;
		String string_md5 = stringToMD5(string);
		return string_md5;
	}
	
    /**
     * 获得手机唯一识别码
     */
    public static String getPhoneId (Context context) {
        // Builds a 15-digit string: "35" followed by 13 digits, each the length of one Build field
        // modulo 10, e.g. a MODEL of length 12 adds 2. Devices with equal field lengths get the
        // same value, and the context argument is not read.
        StringBuilder sb = new StringBuilder();

        sb.append("35");

        //We make this look like a valid IMEI
        sb.append(Build.BOARD.length() % 10);
        sb.append(Build.BRAND.length() % 10);
        sb.append(Build.CPU_ABI.length() % 10);
        sb.append(Build.DEVICE.length() % 10);
        sb.append(Build.DISPLAY.length() % 10);
        sb.append(Build.HOST.length() % 10);
        sb.append(Build.ID.length() % 10);
        sb.append(Build.MANUFACTURER.length() % 10);
        sb.append(Build.MODEL.length() % 10);
        sb.append(Build.PRODUCT.length() % 10);
        sb.append(Build.TAGS.length() % 10);
        sb.append(Build.TYPE.length() % 10);
        sb.append(Build.USER.length() % 10);

        return sb.toString();
    }

    /**
     * 获得手机系统信息
     */
    public static String getPhoneOS(Context context) {
        // Gives "Android:" plus the release, URL-encoded so the colon becomes %3A, e.g. release 10
        // gives Android%3A10; an encoding failure yields an empty string.
        try {
            return URLEncoder.encode(String.format("%1$s:%2$s",
                    "Android",
                    Build.VERSION.RELEASE
            ), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 获得手机厂商信息
     */
    public static String getPhoneName() {
        // Manufacturer and model joined by a space, which URL encoding turns into '+'.
        try {
            return URLEncoder.encode(String.format("%1$s %2$s",
                    Build.MANUFACTURER,
                    Build.MODEL
            ), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 获得程序版本信息
     */
    public static String getAppVersion(Activity activity) {
        try {
            // versionName of this package, URL-encoded; a missing package or unsupported encoding
            // returns an empty string.
            String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return URLEncoder.encode(version, "utf-8");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }
	
    //gps是否打开
    public final static boolean gpsIsOpen(Context mContext) {
       // Returns true when either the GPS or the network provider is enabled, so a true result
       // does not prove that satellite positioning itself is on.
       LocationManager alm = (LocationManager) mContext
               .getSystemService(Context.LOCATION_SERVICE);
       boolean gpsOpen = alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
       boolean netOpen = alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

       if(gpsOpen || netOpen) {
    	   return true;
       }
       
       return false;
    }
	
	public static boolean checkAndroid6() {
		boolean flag = false;
		// API level 23 is Android 6.0, where runtime permissions begin; the flag is true for 23
		// and above.
		int checkFlag = Build.VERSION.SDK_INT;
		if(checkFlag < 23) {
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}
	
	// 根据生日计算年龄
	public static int getAge(Date birthDay) {
		// Throws IllegalArgumentException when the birth date is after now.
		Calendar cal = Calendar.getInstance();
		if (cal.before(birthDay)) {
			throw new IllegalArgumentException("出生时间大于当前时间!");
		}

		// Months are shifted to 1-12 for the comparison only; month and day are compared so that a
		// birthday not yet reached this year takes one year off.
		int yearNow = cal.get(Calendar.YEAR);
		int monthNow = cal.get(Calendar.MONTH) + 1;
		int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTime(birthDay);

		int yearBirth = cal.get(Calendar.YEAR);
		int monthBirth = cal.get(Calendar.MONTH) + 1;
		int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

		int age = yearNow - yearBirth;

		// Example: born month 6 day 15, today month 6 day 10, with a year gap of 24: the months
		// are equal and 10 < 15, so the age is 23. On the birthday itself the full difference is
		// kept.
		if (monthNow <= monthBirth) {
			if (monthNow == monthBirth) {
				if (dayOfMonthNow < dayOfMonthBirth) {
					age--;
				}
			} else {
				age--;
			}
		}

		return age;
	}
	
	public static int getMondayPlus(Date date) {
		Calendar cd = Calendar.getInstance();
		cd.setTime(date);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so after subtracting one Sunday is
		// 0 and Monday is 1.
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK) - 1; // 因为依次类推 1 周日 2 周一 3 周二 ，所以减去1
		// Result is the day offset to a Monday: Monday gives 0, Wednesday (3) gives -2 back to
		// that week's Monday, and Sunday gives 1, the Monday after it.
		if (dayOfWeek == 1) {
			return 0;
		} else {
			return 1 - dayOfWeek;
		}
	}
	
	public static int calcDayOffSet(String date) {
		// The string must be yyyy-MM-dd; on a parse error oldDate stays at now and the result is
		// 0.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		Date currDate = new Date();
		Date oldDate = new Date();
		
		try {
			oldDate = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		long diff = currDate.getTime() - oldDate.getTime();
		
		// Milliseconds become whole days by truncating division, measured from midnight of the
		// parsed date in the default time zone to now: 36 hours gives 1. A future date gives a
		// negative count.
		long days = diff/1000/60/60/24;
		
		return (int)days;
	}
	
	//判断网络是否可用
	public static boolean isNetworkAvailable(Context context) {
		boolean isNetUsed = false;
		// Requires both isConnected and state CONNECTED on the active network; a missing service
		// or no active network gives false.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					isNetUsed = true;
				}
			}
		}
		return isNetUsed;
	}
	
	/**
	 * 写入文件到sd卡中
	 * @param strcontent 文件内容
	 * @param filePath ：相对sd卡根目录的文件路径
	 * @param fileName：文件名称（含后缀名）
	 */
	public static void writeTxtToFile(String strcontent, String filePath,String fileName){

		// filePath is appended directly to the storage root, and fileName directly to filePath, so
		// filePath needs leading and trailing separators, e.g. "/log/" with "a.txt".
		filePath = Environment.getExternalStorageDirectory().getPath() + filePath;

		//生成文件夹之后，再生成文件，不然会出错
		makeFilePath(filePath, fileName);

		String strFilePath = filePath+fileName;
		// 每次写入时，都换行写
		String strContent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ":" + strcontent + "\r\n";
		try {
			File file = new File(strFilePath);
			// makeFilePath swallows its own errors, so the file may still be missing here and is
			// created again with its parents.
			if (!file.exists()) {
				Log.d("TestFile", "Create the file:" + strFilePath);
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			// Mode rwd writes content synchronously to the device; seeking to the current length
			// makes the write append rather than overwrite.
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			raf.seek(file.length());
			raf.write(strContent.getBytes());
			raf.close();
		} catch (Exception e) {
			Log.e("TestFile", "Error on write File:" + e);
		}
	}

	/** 生成文件 */
	public static File makeFilePath(String filePath, String fileName) {
		// Creates the directory, then an empty file if none exists; the File object is returned
		// even when creation failed, and an exception only prints a stack trace.
		File file = null;
		makeRootDirectory(filePath);
		try {
			file = new File(filePath + fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/** 生成文件夹 */
	public static void makeRootDirectory(String filePath) {
		// mkdirs creates any missing parent directories; its false result is ignored and
		// exceptions are only logged.
		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			Log.i("error:", e+"");
		}
	}

	
	public static String getGbkString(String strSource) {
		
		// Null or empty input returns an empty string.
		if(strSource==null || strSource.length()==0) {
			return "";
		}
		
		String retString = "";
		try {
			// Three conversions run in turn, each logged and printed. First, the UTF-8 bytes are
			// read back with the platform charset. Next, those are re-encoded with the platform
			// charset and read as UTF-8. Last, the GBK bytes are read with the platform charset.
			// The returned text depends on the platform default charset, and an unsupported
			// charset returns an empty string.
			String utf8 = new String(strSource.getBytes("UTF-8"));
			
			Log.w(TAG, String.format("receive new call utf8 : %1$s", utf8));
			System.out.println(utf8);

			String unicode = new String(utf8.getBytes(), "UTF-8");
			Log.w(TAG, String.format("receive new call unicode : %1$s", unicode));
			System.out.println(unicode);

			String gbk = new String(unicode.getBytes("GBK"));
			Log.w(TAG, String.format("receive new call gbk : %1$s", gbk));
			System.out.println(gbk);

			retString = gbk;
		} catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
		}
		return retString;
	}
	
	public static boolean isDeviceName(String strBle1, String strBle2) {
		String strDevice1 = strBle1;
		if(strDevice1==null) {
			return false;
		}
		
		// Everything from the first '(' on is dropped before comparing, so "W6(1234)" matches "w6"
		// ignoring case; a null strBle1 gives false, and a null strBle2 also gives false through
		// equalsIgnoreCase.
		int pos = strDevice1.indexOf("(");
		if(pos != -1) {
			strBle1 = strDevice1.substring(0, pos);
		}
		
		boolean bIgnore = strBle1.equalsIgnoreCase(strBle2);
		return bIgnore;
	}
	
	public static String getDeviceKeyName(String strBle) {
		String strDeviceName = strBle;

		if(strDeviceName == null) {
			return null;
		}
		// Same trimming as isDeviceName: the part before the first '(' is kept, or the whole name
		// if there is none; null stays null.
		int pos = strDeviceName.indexOf("(");
		if(pos != -1) {
			strDeviceName = strDeviceName.substring(0, pos);
		}
		
		return strDeviceName;
		
	}
	
	public static boolean isToday(String strDate) {
		String strCurrentdate = "";
		// True only if strDate equals today's date in exactly yyyy-MM-dd form in the default time
		// zone, so unpadded months or days never match.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		strCurrentdate = sdf.format(curDate);

		return strCurrentdate.equalsIgnoreCase(strDate);
	}

    /**
     * 计算星期（1-7: 一到日）
     */
    public static int calcCzjkWeek(Date date) {
        // dateString is used only in the log line.
        String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);

        Calendar today = Calendar.getInstance();
        today.setTime(date);
        int year = today.get(Calendar.YEAR);            // 几年.

        // s is the century and y the year within it; for this formula January and February count
        // as months 13 and 14 of the previous year, so both are then taken from year - 1.
        int s = today.get(Calendar.YEAR) / 100;
        int y = today.get(Calendar.YEAR) % 100;
        int m = today.get(Calendar.MONTH) + 1;         // 几月.
        int d = today.get(Calendar.DAY_OF_MONTH); // 几日.

        // 一月和二月按上一年的十三月和十四月计算
        if (m == 1 || m == 2) {
            m += 12;
            y = (year - 1) % 100;
            s = (year - 1) / 100;
        }

        // A Zeller-style congruence whose remainder 0 means Sunday. Trace: m=13 (January carried
        // back), y=23, s=20, d=1 gives 23 + 5 + 5 - 40 + 36 + 1 - 1 = 29, and 29 % 7 = 1, Monday.
        int w = y + (y / 4) + (s / 4) - 2 * s + (26 * (m + 1) / 10) + d - 1;

        int week = (w & 0xFF) % 7;

        // Sunday is moved from 0 to 7 so results run from 1 for Monday to 7 for Sunday.
        if (week == 0) week = 7;

        Log.d("Czjk", String.format("%1$s: %2$d [%3$d]", dateString, w, week));

        return week;
    }
	
	/* 
	先算作支持表带振动
	*/
	public static boolean  isHasVibAndWhatsDevice(String strPer1) {
		// Logs the firmware string and returns true for every input.
		Log.i("FunctionSetting", "check device fw: " + strPer1);
		
		return true;
	}
	
	public static String calcNewDeviceAddress(String strMac, int step) {
		// Colons are removed and the hex string is parsed as one number, the step is added, and
		// the result is reformatted; step may be negative.
		String[] macs = strMac.split(":");
		String strHex = "";
		String strFinal = "";
		for(int jj=0; jj<macs.length; jj++) {
			strHex += macs[jj]; 
		}
		int hexLength = strHex.length();
		
		long longMac = Long.parseLong(strHex, 16);
		longMac += step;
		strHex = Long.toHexString(longMac);
		// 补回被省略的前导零
		while(strHex.length() < hexLength) {
			strHex = "0" + strHex;
		}
		// Walks two characters at a time and puts a colon between pairs but not after the last
		// one.
		for(int ii=0; ii<strHex.length();) {
			String strTemp = strHex.substring(ii, ii+2);
			if(ii >= (strHex.length()-2)) {
				strFinal += strTemp;
			} else {
				strFinal += strTemp + ":";
			}
			ii+=2;
		}
		
		return strFinal;
	}
	
	//true ：24 false ：12
	public static boolean get24HourMode(Context context){
        return DateFormat.is24HourFormat(context);
    }
  
	/**
	 * 将时间秒数转化为00:00:00格式
	 * @param timeInSecond
	 * @return
	 */
	public static String getTime(Long timeInSecond) {
		// Hours are not wrapped at 24 and each field is padded to at least two digits: 3725 gives
		// 01:02:05 and 90000 gives 25:00:00. A null argument throws on unboxing.
		StringBuilder sb = new StringBuilder();
		long hour = timeInSecond / 3600;
		long minute = timeInSecond % 3600 / 60;
		long second = timeInSecond % 60;
		if(hour < 10){
			sb.append("0" + hour + ":");
		}else {
			sb.append(hour + ":");
		}
		if(minute < 10){
			sb.append("0" + minute + ":");
		}else {
			sb.append(minute + ":");
		}
		if(second < 10){
			sb.append("0" + second);
		}else {
			sb.append(second);
		}
		return sb.toString();
	}
	
	public static boolean isNetworkConnected(Context context) {  
	    // Unlike isNetworkAvailable, this checks only isAvailable on the active network, not that
	    // it is connected; a null context gives false.
	    if (context != null) {  
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
	                .getSystemService(Context.CONNECTIVITY_SERVICE);  
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
	        if (mNetworkInfo != null) {  
	            return mNetworkInfo.isAvailable();  
	        }  
	    }  
	    return false;  
	}  
	
	// 根据不同手表计算实际电量
	public static int getBatteryPower(int battery, String strDeviceName) {
		// Only 12-character names are examined: characters 4-7 give the model type and 9-11 a
		// decimal firmware number. Other names return the battery value unchanged.
		int realBattery = battery;			
		
		if(strDeviceName != null && strDeviceName.length() == 12) {
			String strType = strDeviceName.substring(4,8);
			String strFw = strDeviceName.substring(9,12);
			// At or below a firmware threshold the raw value is multiplied by 25, otherwise it is
			// kept. W6_A keeps it above 2, W6__ above 6, W6S_ above 17 and other W6S types above
			// 2, while other W6_ types always keep it. Example: W6_A with firmware 002 and battery
			// 4 gives 100.
			if(strType.startsWith("W6_")) {
				if(strType.equalsIgnoreCase("W6_A")) {
					// parseInt throws NumberFormatException if those three characters are not
					// digits.
					int fw = Integer.parseInt(strFw);
					if(fw > 2) {
						realBattery = (int)(battery);
					} else {
						realBattery = (int)(battery*25);
					}
				} else if(strType.equalsIgnoreCase("W6__")) {
					int fw = Integer.parseInt(strFw);
					if(fw > 6) {
						realBattery = (int)(battery);
					} else {
						realBattery = (int)(battery*25);
					}
				} else {
					realBattery = (int)(battery);
				}
			} else if(strType.startsWith("W6S")) {
				if(strType.equalsIgnoreCase("W6S_")) {
					int fw = Integer.parseInt(strFw);
					if(fw > 17) {
						realBattery = (int)(battery);
					} else {
						realBattery = (int)(battery*25);
					}
				} else {
					int fw = Integer.parseInt(strFw);
					if(fw > 2) {
						realBattery = (int)(battery);
					} else {
						realBattery = (int)(battery*25);
					}
				}				
			}
		}
		
		return realBattery;
	}
	
	public static int getTextWidth(Paint paint, String str) {  
		// Sums the width of each character rounded up, so the result can exceed a single
		// measureText call; null or empty text gives 0.
		int iRet = 0;  
		if (str != null && str.length() > 0) {  
			int len = str.length();  
			float[] widths = new float[len];  
			paint.getTextWidths(str, widths);  
			for (int j = 0; j < len; j++) {  
				iRet += (int) Math.ceil(widths[j]);  
			}  
		}  
		return iRet;  
	}

    /*
    判断点是否在多边形内

    xs，ys是多边形的各顶点坐标
     */
    public static boolean isPointInPolygon(double px, double py, ArrayList<Double> xs, ArrayList<Double> ys) {
        // Ray casting: a horizontal ray runs from the point to x = 180, and an odd number of edge
        // crossings means inside. Edges go from vertex i to i + 1 only, so the polygon must repeat
        // its first vertex at the end to be closed, and ys must be at least as long as xs.
        int iSum = 0;
        int iCount = xs.size();
        double dLinePointX1, dLinePointY1, dLinePointX2, dLinePointY2;

        //判断线段两端点是否在射线两侧
        // 线段上的点
        // 或者 射线经过端点
        //线段在射线上边
        //线段在射线下边
        for (int i = 0; i < iCount - 1; i++) {
            dLinePointX1 = xs.get(i).doubleValue();
            dLinePointY1 = ys.get(i).doubleValue();
            dLinePointX2 = xs.get(i + 1).doubleValue();
            dLinePointY2 = ys.get(i + 1).doubleValue();
            // A point lying on any edge counts as inside at once.
            if (isPointOnLine(px, py, dLinePointX1, dLinePointY1, dLinePointX2, dLinePointY2)) {
                return true;
            }
            // Horizontal edges are skipped because they cannot cross a horizontal ray at a single
            // point, and a point lying on them was already caught above.
            if (Math.abs(dLinePointY2 - dLinePointY1) < 1e-9) {
                continue;
            }
            // When the ray passes through an edge endpoint, the edge is counted only if that
            // endpoint is its upper end. A shared vertex is therefore counted once when the
            // boundary crosses the ray, and zero or two times when it only touches it.
            if (isPointOnLine(dLinePointX1, dLinePointY1, px, py, 180.0, py)) {
                if (dLinePointY1 > dLinePointY2) {
                    iSum++;
                }
            } else if (isPointOnLine(dLinePointX2, dLinePointY2, px, py, 180.0, py)) {
                if (dLinePointY2 > dLinePointY1) {
                    iSum++;
                }
            } else if (isIntersect(dLinePointX1, dLinePointY1, dLinePointX2, dLinePointY2, px, py, 180.0, py)) {
                iSum++;
            }
        }

        if ((iSum % 2) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collinear test by cross product within 1e-9, then a bounding-box test that the first point
     * lies between the other two; endpoints count as on the line.
     */
    public static boolean isPointOnLine(double px0, double py0, double px1, double py1, double px2, double py2) {
        boolean bFlag = false;
        double dDirect = Multiply(px0, py0, px1, py1, px2, py2);
        if (dDirect > -1e-9 && dDirect < 1e-9) {
            if ((px0 - px1) * (px0 - px2) <= 0.0f
                    && (py0 - py1) * (py0 - py2) <= 0.0f) {
                bFlag = true;
            }
        }
        return bFlag;
    }

    public static boolean isIntersect(double ux, double uy, double vx, double vy,
                                      double sx, double sy, double tx, double ty) {
        boolean bFlag = false;

        // Solves u + a(v - u) = s + b(t - s) by Cramer's rule: dbParameterT is a on segment uv and
        // dbParameterS is b on segment st, and both within [0, 1] means the segments meet,
        // endpoints included. A zero determinant (parallel or collinear segments) returns false.
        double DParM = (vx - ux) * (ty - sy) - (vy - uy) * (tx - sx);
        if (DParM != 0.0) {
            double dbParameterT = ((tx - sx) * (uy - sy) - (ty - sy) * (ux - sx)) / DParM;
            double dbParameterS = ((uy - sy) * (vx - ux) - (ux - sx) * (vy - uy)) / DParM;

            if (dbParameterT >= 0.0 && dbParameterT <= 1.0
                    && dbParameterS >= 0.0 && dbParameterS <= 1.0) {
                bFlag = true;
            }
        }

        return bFlag;
    }

    public static double Multiply(double p1x, double p1y, double p2x, double p2y, double p0x, double p0y) {
        // 2D cross product of (p2 - p1) and (p0 - p1): positive when p0 is left of the line from
        // p1 to p2, zero when the three points are collinear.
        return ((p2x - p1x) * (p0y - p1y) - (p0x - p1x) * (p2y - p1y));
    }

    public static long calNewGPSDistance(RunningHistoryKeyInfoItem info) {
		long lGPSDistance = 0;
		// Types 0 to 3 use the recorded totaldistance; any other type estimates distance from
		// steps times the stored StepStride setting.
		if(info.type == 0
				|| info.type == 1
				|| info.type == 2
				|| info.type == 3) {
			lGPSDistance = info.totaldistance*1L;
		} else {
			// StepStride is read as text from the running-data store with default "70" and
			// truncated to an int; a non-numeric value throws NumberFormatException.
			float StepStride = Float.parseFloat(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, 
					"StepStride", 
					"70"
					));
			long totalstep = info.totalstep;
			int stepStride = (int)StepStride;
			// Steps times stride divided by 100 with long division: 1000 steps at stride 70 gives
			// 700.
			lGPSDistance = (totalstep * stepStride)/100;	
		}
		
		return lGPSDistance;
	}
    
    public static double CalcGpsDistance(double lat1, double lng1, double lat2, double lng2)	
	 {		
		 // Haversine distance using the equatorial Earth radius in kilometres.
		 double EARTH_RADIUS = 6378.137;	        
		 double radLat1 = rad(lat1);	        
		 double radLat2 = rad(lat2);	        
		 double a = radLat1 - radLat2;	        
		 double b = rad(lng1) - rad(lng2);	        
		 double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));	        
		 // Kilometres times 1E07, rounded, then divided by 10000 gives metres to four decimals,
		 // e.g. 1.5 km becomes 1500.0.
		 s = s * EARTH_RADIUS * 1E07;	        
		 s = (double)(Math.round(s)/10000.0f);	        
		 return s;	
	 }
    
    public static double rad(double d) {
    	return d * Math.PI / 180.0;	 
    }
    
  //获取接口版本号
  	public static Object getApiVersion() {
  		// Returns the fixed string "1.0" typed as Object.
  		String version = "1.0";
  		
  		return  version;
  	}

 
  	//根据APP运动模式获取硬件运动模式
  	public static int getDevicegpsMode(int appmode) 
  	{
  		// App modes 0 to 30 map to device modes 4 to 34 by adding 4; any other value is returned
  		// unchanged.
  		int devicemode = appmode;
  		switch(appmode)
  		{
	  		case 0: devicemode = 4;break;
	  		case 1: devicemode = 5;break;
	  		case 2: devicemode = 6;break;
	  		case 3: devicemode = 7;break;
	  		case 4: devicemode = 8;break;
	  		case 5: devicemode = 9;break;
	  		case 6: devicemode = 10;break;
	  		case 7: devicemode = 11;break;
	  		case 8: devicemode = 12;break;
	  		case 9: devicemode = 13;break;
	  		case 10: devicemode = 14;break;
	  		case 11: devicemode = 15;break;
	  		case 12: devicemode = 16;break;
	  		case 13: devicemode = 17;break;
	  		case 14: devicemode = 18;break;
	  		case 15: devicemode = 19;break;
	  		case 16: devicemode = 20;break;
	  		case 17: devicemode = 21;break;
	  		case 18: devicemode = 22;break;
	  		case 19: devicemode = 23;break;
	  		case 20: devicemode = 24;break;
	  		case 21: devicemode = 25;break;
	  		case 22: devicemode = 26;break;
	  		case 23: devicemode = 27;break;
	  		case 24: devicemode = 28;break;
	  		case 25: devicemode = 29;break;
	  		case 26: devicemode = 30;break;
	  		case 27: devicemode = 31;break;
	  		case 28: devicemode = 32;break;
	  		case 29: devicemode = 33;break;
	  		case 30: devicemode = 34;break;

  		}
  		return devicemode;    
  	}
  	
  	//根据APP运动模式获取硬件运动模式
  	public static int getDevicegpsModeB3(int appmode) 
  	{
  		// Same as getDevicegpsMode except that app modes 0, 1, 2 and 8 map to 35, 36, 37 and 38;
  		// the rest of 0 to 30 add 4, and values outside pass through.
  		int devicemode = appmode;
  		switch(appmode)
  		{
	  		case 0: devicemode = 35;break;
	  		case 1: devicemode = 36;break;
	  		case 2: devicemode = 37;break;
	  		case 3: devicemode = 7;break;
	  		case 4: devicemode = 8;break;
	  		case 5: devicemode = 9;break;
	  		case 6: devicemode = 10;break;
	  		case 7: devicemode = 11;break;
	  		case 8: devicemode = 38;break;
	  		case 9: devicemode = 13;break;
	  		case 10: devicemode = 14;break;
	  		case 11: devicemode = 15;break;
	  		case 12: devicemode = 16;break;
	  		case 13: devicemode = 17;break;
	  		case 14: devicemode = 18;break;
	  		case 15: devicemode = 19;break;
	  		case 16: devicemode = 20;break;
	  		case 17: devicemode = 21;break;
	  		case 18: devicemode = 22;break;
	  		case 19: devicemode = 23;break;
	  		case 20: devicemode = 24;break;
	  		case 21: devicemode = 25;break;
	  		case 22: devicemode = 26;break;
	  		case 23: devicemode = 27;break;
	  		case 24: devicemode = 28;break;
	  		case 25: devicemode = 29;break;
	  		case 26: devicemode = 30;break;
	  		case 27: devicemode = 31;break;
	  		case 28: devicemode = 32;break;
	  		case 29: devicemode = 33;break;
	  		case 30: devicemode = 34;break;

  		}
  		return devicemode;    
  	}
  	
  	
  	public static int getLocalId(int serversport_type) {
  		// Only server types 0, 1 and 12 are known, mapping to 1, 2 and 1024; anything else gives
  		// 0.
  		int localid = 0;
  		switch(serversport_type) 
  		{
  		case 0: localid = 1;break;
  		case 1: localid = 2;break;
  		case 12: localid = 1024;break;
  		
  		}
  		
  		return localid;
  		
  	}
  	
  	public static int getServerId(int localid) {
  		// Inverse of getLocalId for 1, 2 and 1024; any other id gives 0, the same as id 1, so an
  		// unknown id cannot be told apart from server type 0.
  		int serversport_type = 0;
  		switch(localid) 
  		{
  		case 1:serversport_type = 0;break;
  		case 2:serversport_type = 1;break;
  		case 1024:serversport_type = 12;break;

  		}
  		
  		return serversport_type;
  	}
  	
  	
  	//获取兼容APP服务器的VID
  	public static String getVID() {

  		String VID = "000016001003";
  		return VID;
  	}
  	
  	public static boolean isDeviceGPSSport(int devicemode) {
  		// True only for device modes 4, 5, 6 and 12, which getDevicegpsMode produces from app
  		// modes 0, 1, 2 and 8.
  		boolean bDevice = false;
  		switch(devicemode) {
	  		case 4: bDevice = true;break;
	  		case 5: bDevice = true;break;
	  		case 6: bDevice = true;break;
	  		case 12: bDevice = true;break;
  		}
  		
  		return bDevice;
  	}
  	
  	public static boolean isDeviceSport(int devicemode) {
  		// Modes 0 to 3 are step modes and return false; every other value, including negatives,
  		// counts as a sport.
  		boolean bDevice = false;
  		switch(devicemode) {
  			case 0:break; //步伐
			case 1:break; //步伐
			case 2:break; //步伐
			case 3:break; //步伐
			default: bDevice = true;break;
  		}
  		
  		return bDevice;
  	}
  	  
}
