/*
 * Checks the installed H5 game's version against the server's and brings the local game files up
 * to date. It either downloads and unzips one full archive or, when hot update is switched on and
 * the local des.json matches the disk, fetches only the files that changed in the server's
 * des.json. StartZIPCheckVersion stores the activity used for UI and error messages, and
 * CheckVersion runs once both version lists are in. SiteFileGet downloads report to
 * HANDLER_DownLoad_ZIP or HANDLER_DownLoad_RES, which add bytes to shared static counters.
 * Countdown timers read those counters each tick to draw progress and to spot a stalled network,
 * and most failures fall back to the full-archive download.
 */
package com.lorlerix.Club;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.lorlerix.DefConfig;
import com.lorlerix.DownLoad.SiteFileGet;
import com.lorlerix.DownLoad.SiteInfo;
import com.lorlerix.LaunchActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompressUpdate
{
    private static String TAG = "★★ZIP★★";

    //LowNetworkCount 连续无流量计数
    private static int LowNetworkCount = 0;
    
    /**
     * Set by StartZIPCheckVersion and used by every handler and timer here for progress views,
     * error messages and the next step, so it must be set before anything else runs.
     */
    private static LaunchActivity launch ;
    
    /**
     * Set only after the matching version list has been filled; CheckVersion waits until both
     * flags are true.
     */
    private static boolean LocalVersionGet;
    private static boolean ServerVersionGet;
    private static String[] LocalVersionList = new String[0];
    private static String[] ServerVersionList = new String[0];
    
	//*************各种倒计时 ZIP**************
	private static CountDownTimer mDownLoadSpeed = new CountDownTimer(10000, 1000) {
		@Override
		public void onTick(long millisUntilFinished){
			
			speed = lspeed;
			
			// Example: 5 bytes in the last second raises the count; after the seventh such tick
			// the check below fires.
			if(speed<10){
				LowNetworkCount++;
			}else{
				LowNetworkCount = 0;
			}
			
			if(LowNetworkCount>6){
				StopDownLoad();
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("Err", DefConfig.NetErr);
				msg.setData(data);
				launch.HANDLER_error.sendMessage(msg);
				LowNetworkCount = 0;
				
				mDownLoadSpeed.cancel();
			}
			
			// Percent is done in long arithmetic: 512000*100/2048000 gives 25. The guard skips the
			// division before the total size is known.
			if (csize!=0 && Maxsize!=0){
				
				launch.Updatetext.setText( (int)(csize*100/Maxsize) + "%" );
				launch.Updatetext2.setText(DefConfig.formatSize(speed) + "/s"+"    "+DefConfig.formatSize(csize)+"/"+DefConfig.formatSize(Maxsize));
				
				//进度条控制 ZIP
				launch.Bar_Percentage.setProgress( (int)(csize*100/Maxsize) );
			}
				// 重新赋值长度  
				lspeed = 0;
			
		}
		@Override
		public void onFinish(){
			// The 10-second window is restarted until the archive is complete, so monitoring keeps
			// going for a download of any length.
			if (!downOK) {
				mDownLoadSpeed.start();
			}
			
		}
	};
    
    //Zip更新计时器
    private static CountDownTimer mZIPCountDownTimer = new CountDownTimer(6000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {
        	LowNetworkCount = 0;
        	if(mDownLoadSpeed!=null){
            	mDownLoadSpeed.cancel();
        	}
			StopDownLoad();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("Err", DefConfig.NetErr);
            msg.setData(data);
            launch.HANDLER_error.sendMessage(msg);
        }
    };

    private static boolean sptimeing = true;
    /**
     * Bytes received since the last monitor tick; the progress handlers add to it and the monitors
     * clear it.
     */
    private static long lspeed = 0;
    private static long speed = 0;
    /**
     * Size from the previous progress message, used to work out the per-message byte delta;
     * StopDownLoad resets it so a new transfer starts from zero.
     */
    private static long lastsize = 0;
    private static long csize = 0;
    /**
     * Total size of the current transfer, taken from the first message that reports both sizes;
     * the archive check also compares the finished file with it.
     */
    private static long Maxsize = 0;
    //下载完毕后解压
    public static Handler HANDLER_DownLoad_ZIP = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mZIPCountDownTimer != null) {
                mZIPCountDownTimer.cancel();
            }
            Bundle bundle = msg.getData();
            boolean isok = bundle.getBoolean("done");
            
            launch.Bar_Percentage.setVisibility(View.VISIBLE);
    		launch.Updatetext.setVisibility(View.VISIBLE);
    		launch.Updatetext2.setVisibility(View.VISIBLE);
    		
    		csize = bundle.getLong("lsize");
    		long tempsize = bundle.getLong("msize");
    		if(!isok){
    			// Example: lsize goes from 40000 to 65000, so 25000 bytes are added to this
    			// second's speed sample.
    			lspeed += (csize-lastsize);
    			lastsize = csize;
    			
    			if (csize!=0 && tempsize!=0){
    				Maxsize = tempsize;
    			}
    		}else{
				// Stops the timers before unzipping; downOK stops mDownLoadSpeed from restarting
				// itself and lets downloadGameRes reuse the cached archive.
				StopDownLoad();
   				downOK = true;//下载完成
   				//解压
            	String sdcardpath = DefConfig.preloadDownLoadZIPPath;
                String filepath = sdcardpath + "/" + DefConfig.H5DownLoadName;
                File fileTemp = new File(filepath);//文件缓存路径

                if (fileTemp.exists())
                {
                    // A file whose length differs from the reported total counts as truncated and
                    // is reported as DownLoadErr plus "2" instead of being unzipped.
                    if (fileTemp.length() == Maxsize)
                    {
                    	
                    	launch.Bar_Percentage.setProgress(100);
                    	
                        launch.unzip(fileTemp, DefConfig.preloadPath + DefConfig.getFileDirByUrl(DefConfig.LocalgameUrl));
                        
                    }else{
                		Message msg1 = new Message();
                		Bundle data1 = new Bundle();
                		data1.putString("Err", DefConfig.DownLoadErr + "2");
                		msg1.setData(data1);
                		launch.HANDLER_error.sendMessage(msg1);
                    }  
                }

        		
    		}
    		
        }
    };
    public static boolean downOK = false;
    
    // 创建计时器
    private static CountDownTimer mCountDownTimer = new CountDownTimer(8000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {
        	
			StopDownLoad();      
        	if(mCountDownTimer != null ) {
        		mCountDownTimer.cancel();
            }
        	
        	String sdcardpath = DefConfig.preloadDownLoadZIPPath;
            File file = new File(sdcardpath);//文件缓存路径
            if (file.exists())
            {
            	LaunchActivity.deleteAllFilesOfDir(file);
            }
            downloadGameRes();
        }
    };
    
    static String tag = "1";
    
    /**
     * Starts the watchdog before anything else, then reads the local version and afterwards the
     * given server version string. Because the local side is handled first, its CheckVersion call
     * returns at once and the server call does the comparison. If local reading fails, the full
     * download starts and LocalVersionGet stays false, so no comparison runs.
     */
    public static void StartZIPCheckVersion(LaunchActivity launch){
    	mZIPCountDownTimer.start();
    	CompressUpdate.launch = launch;
    	
    	LocalVersionGet = false;
    	ServerVersionGet = false;
    	GetLocalVersionInfo(GetLocalVersion());
		GetServerVersionInfo(DefConfig.BaseH5Version);
    }
    
    /**
     * Reads version.json as UTF-8 one character at a time. It returns an empty string when the
     * file cannot be opened or read, which callers treat as no local version.
     */
    public static String GetLocalVersion()
    {
        String filename = DefConfig.preloadPath + "http/egret/game/version.json";
        
        try
        {
            String encoding = "utf-8";
            File file = new File(filename);
            FileReader fileread = new FileReader(file);
            Reader read = new InputStreamReader(new FileInputStream(file),encoding);
            StringBuffer buffer = new StringBuffer();
            for (int i = read.read(); i != -1; i = read.read())
            {
                buffer.append((char)i);
            }
            fileread.close();
            read.close();

            String json = buffer.toString();
            Log.d(TAG,"本地版本号："+json);
            
            return json;
        }
        catch (IOException ec)
        {

        }
        return "";
    }
    
    /**
     * Pulls "version" from the local JSON and splits it on dots, e.g. "1.2.10" becomes
     * ["1","2","10"]. Unparsable JSON or no file leads straight to the full download.
     */
    private static void GetLocalVersionInfo(String json){
    	if(json != ""){
    		try
            {
            	JSONObject localDateObj = new JSONObject(json);
	   			 // 获得本地version
	   		    String version = localDateObj.getString("version");
	   		    
	   		    LocalVersionList = version.split("\\."); 
	   		    	
            }
            catch (JSONException e)
            {
            	// an unreadable local version counts as none
            	downloadGameRes();
            	return;
            }
            LocalVersionGet = true;
            CheckVersion();
    	}else{
    		//获取本地数据失败
    		Log.d(TAG,"没有本地版本直接下载.");
    		downloadGameRes();
    	}
    }
    
    /**
     * Takes a plain dotted version string, not JSON, and triggers the comparison.
     */
    public static void GetServerVersionInfo(String json){
    	ServerVersionList = json.split("\\."); 
    	ServerVersionGet = true;
    	CheckVersion();
    }
    
    /**
     * Compares the two versions part by part as integers until one side is larger. Example: local
     * 1.2.9 against server 1.2.10 differs at the third part, 10 > 9, so there is an update. When
     * all shared parts are equal, a longer server list (1.2 against 1.2.0) also counts as newer; a
     * longer local list leaves no update.
     */
    private static void CheckVersion(){
    	if(LocalVersionGet == true && ServerVersionGet == true){
    		
    		int result = 0;
    		
    		if(LocalVersionList.length <= 0){
    			downloadGameRes();
    			return;
    		}
    		
    		if(ServerVersionList.length <= 0){
    			launch.Run();
    			return;
    		}
    		
    		int lengthMax = Math.min(LocalVersionList.length, ServerVersionList.length);
    		
    		for(int i=0;i<lengthMax;i++){
    			if(Integer.parseInt(ServerVersionList[i]) > Integer.parseInt(LocalVersionList[i]) ){
    				result = 1;
    				break;
    			}else if(Integer.parseInt(ServerVersionList[i]) < Integer.parseInt(LocalVersionList[i]) ){
    				result = -1;
    				break;
    			}
    		}
    		
    		
    		if(result==0){
    			if(LocalVersionList.length != ServerVersionList.length){
    				if(ServerVersionList.length > LocalVersionList.length){
    					result = 1;
    				}else if(ServerVersionList.length > LocalVersionList.length){
    					result = 1;
    				}
    			}
    		}
    		
    		
    		if(result == 1 ){//有更新
    			
    			// With hot update on, only changed files are fetched. That needs the local
    			// des.json to exist, parse and match the files on disk, and any failed step falls
    			// back to the full archive.
    			if(DefConfig.H5HotBol == 1){//加开关控制
    				
    				if(CompressUpdate.checkDesJsonExist()){//local des.json 校验
    					
    					if(CompressUpdate.loadLocalDesJson()){//读取本地des.json
    						if(CompressUpdate.checkJsonDesHasFile()){//校验des.json跟real文件
    							//校验完成 获取服务器des.json
    							getServiceDesJson();
    							return;
    						}else{
    							//校验失败强制更新
    	       
    							downloadGameRes();
    							
    							return;
    						}
    					}else{
    						//重新下载 
    						downloadGameRes();

    						return;
    					}
    				}else{
    					//重新下载
    					downloadGameRes();
    					
    					return;
    				}
    				
    				
    			}
    			
    			
    			//下载ZIP游戏资源
    			downloadGameRes();
    		}else{
    			//无更新
    			mZIPCountDownTimer.cancel();
    			// No update: the watchdog is cancelled here because no download will send a
    			// progress message to stop it.
    			launch.joinGame();
    		}
    		
    	}
    }

    static SiteFileGet DownloadFetch = null;
    
	/**
	 * Stops the active transfer and cancels the watchdog and both speed monitors; the next
	 * downloads call this first so only one transfer and its timers run.
	 */
	public static void StopDownLoad() {
		lastsize = 0;
		if (DownloadFetch != null) {
			DownloadFetch.siteStop();
			DownloadFetch = null;
		}
		if(mZIPCountDownTimer!=null){
			mZIPCountDownTimer.cancel();
		}
		if(mDownLoadSpeed!=null){
			mDownLoadSpeed.cancel();
		}
		if(smDownLoadSpeed!=null){
			smDownLoadSpeed.cancel();
		}
	}
    /*** download game resource and unzip.** */
    private static void downloadGameRes(){
    	
    	String sysClipboard = launch.getSysClipboardText();
    	String[] versions = sysClipboard.split("=>");  
    	try {  
    		if (versions.length>1 && Integer.parseInt(versions[0]) > 10000) {  
    			tag = "0";
    		}  
    		
		} catch (Exception e) {
			
		}
    	// If an archive is already complete, it is only unzipped again. Otherwise the game folder
    	// is wiped and recreated, and the archive is fetched into its cache folder with progress
    	// sent to HANDLER_DownLoad_ZIP.
    	StopDownLoad();
		if (!downOK)
		{
			//下载ZIP游戏资源
			mZIPCountDownTimer.start();
			mDownLoadSpeed.start();
			String sdcardpath = DefConfig.preloadPath + DefConfig.getFileDirByUrl(DefConfig.LocalgameUrl);
			File file = new File(sdcardpath);//解压文件缓存路径
			if (file.exists())
			{
				// The target folder is emptied first so files from the old version do not survive
				// the unzip.
				LaunchActivity.deleteAllFilesOfDir(file);
			}
			
			if (!file.exists())
			{
				file.mkdirs();
			}
			
			//zip下载缓存文件
			File file1 = new File(DefConfig.preloadDownLoadZIPPath);
			if (!file1.exists())
			{
				file1.mkdirs();
			}

			try
			{
				SiteInfo	siteInfo = new SiteInfo(DefConfig.H5DownLoadPath, DefConfig.preloadDownLoadZIPPath, DefConfig.H5DownLoadName, 1);// 文件信息
				DownloadFetch = new SiteFileGet(siteInfo, HANDLER_DownLoad_ZIP, launch.HANDLER_error);
				DownloadFetch.start();
			}
			catch (Exception ex)
			{
				// A failure to create or start the fetcher is only printed; the watchdog started
				// above then reports the network error after 6 seconds.
				ex.printStackTrace();
			}
		}
		else
	    {

	        try
	        {
	            String sdcardpath = DefConfig.preloadDownLoadZIPPath;
	            String filepath = sdcardpath + "/" + DefConfig.H5DownLoadName;
	            File fileTemp = new File(filepath);//文件缓存路径

	            if (fileTemp.exists())
	            {
	            	launch.unzip(fileTemp, DefConfig.preloadPath + DefConfig.getFileDirByUrl(DefConfig.LocalgameUrl));
	            }
	            else
	            {
	            	// The archive is gone even though it was marked complete, so the flag is
	            	// cleared and the activity is asked to run again.
	            	downOK = false;
	            	launch.Run();
	            }
	            DownloadFetch = null;
	        }
	        catch (Exception ex)
	        {
	            ex.printStackTrace();
	        }

	    }

    }
    
  
    
  //Json check
    private static JSONObject localDesJsonObj;
    private static JSONObject serviceDesJsonObj;
    
    public static boolean checkDesJsonExist(){
    	String filename = DefConfig.preloadPath + DefConfig.LocalDesUrl;
    	
    	File file = new File(filename);
    	if(file.exists()){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Parses the local des.json into localDesJsonObj; returns false when the file is empty,
     * unreadable or not valid JSON, which sends the caller to the full download.
     */
    public static boolean loadLocalDesJson(){
    	
    	String json = GetLocalDes(DefConfig.preloadPath + DefConfig.LocalDesUrl);
    	if(json != ""){
    		try
            {
    			localDesJsonObj = new JSONObject(json);
            	
            }
            catch (JSONException e)
            {
            	return false;
            }
    		

    		return true;
    	}else{
    		//获取本地数据失败
    		Log.d(TAG,"没有本地版本直接下载.");
    		return false;
    	}
    }
    
    /**
     * Same UTF-8 reader as GetLocalVersion but for any path; it returns an empty string on I/O
     * failure.
     */
    public static String GetLocalDes(String filename)
    {
 
        try
        {
            String encoding = "utf-8";
            File file = new File(filename);
            FileReader fileread = new FileReader(file);
            Reader read = new InputStreamReader(new FileInputStream(file),encoding);
            StringBuffer buffer = new StringBuffer();
            for (int i = read.read(); i != -1; i = read.read())
            {
                buffer.append((char)i);
            }
            fileread.close();
            read.close();

            return buffer.toString();
        }
        catch (IOException ec)
        {

        }
        return "";
    }
    
    /**
     * Walks the folder tree depth first and deletes every file that the given des.json does not
     * describe; folders themselves are kept.
     */
    private static void deleteStaleFiles(File file,JSONObject jsonObj){
    	for(File f:file.listFiles()){
    		if(f.isDirectory()){
    			deleteStaleFiles(f,jsonObj);
    		}else if(f.isFile()){
    			if(!checkFileHasJsonDes(f.getPath(),jsonObj)){
    				f.delete();
    			}
    		}
    	}
    }
    
    
    /**
     * Decides whether a file on disk is listed in the des.json. Its relative path is the text
     * after "game/". Paths containing "resource" are matched against the "resource" array, except
     * default.res files, which only match the first "json" entry's path+name. Others are matched
     * against "js".
     */
    private static boolean checkFileHasJsonDes(String fileFullPath,JSONObject jsonObj){
    	String relativePath = fileFullPath.split("game/")[1];
    	int resIndex = fileFullPath.indexOf("resource");
    	try {
			JSONArray array;
			
			if(resIndex != -1){//resource目录下的文件
				array = jsonObj.getJSONArray("resource");
				if(relativePath.indexOf("default.res") != -1){//Resource json
					
					JSONArray defJson = jsonObj.getJSONArray("json");
					if(defJson.length()>0){							
						JSONObject objTemp = defJson.getJSONObject(0);
						
						String path = objTemp.getString("path");
						String name = objTemp.getString("name");

						if(relativePath.equals(path+name))
							return true;
						else
							return false;
							
					}
				}
			}else{
				array = jsonObj.getJSONArray("js");
			}
			
			//验证
			for(int i=0;i<array.length();i++)
			{
				
	
				JSONObject obj = array.getJSONObject(i);
				
				String path = obj.getString("path");
				String name = obj.getString("name");
				String name1 = obj.getString("name1");
				String name2 = obj.getString("name2");
				String fileNameInfo;
				// Resource names join the parts with dots and js names put an underscore before
				// name1. Example: path "js/", name "main", name1 "a1", name2 "js" gives
				// "js/main_a1.js"; the same parts under a resource path give "...main.a1.js".
				if(resIndex  != -1)
					fileNameInfo =path+name+"."+name1+"."+name2;
				else
					fileNameInfo =path+name+"_"+name1+"."+name2;
				
				if(relativePath.equals(fileNameInfo))
				{
					return true;
				}		
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return false;
    }
    
    /**
     * Searches the folder, breadth first through its subfolders, for a file whose path after
     * "game/" equals the name built from one des.json entry. Here resource versus js naming is
     * chosen from the entry's own path. It returns false if the folder is missing or cannot be
     * listed.
     */
    private static boolean checkFile(File file,JSONObject obj){
    	LinkedList<File> list = new LinkedList<File>();
		String res = "";
		try {
			
			String path = obj.getString("path");
			int resIndex = path.indexOf("resource");
			String name = obj.getString("name");
			String name1 = obj.getString("name1");
			String name2 = obj.getString("name2");
			if(resIndex != -1)
				res = path+name+"."+name1+"."+name2;
			else
				res = path+name+"_"+name1+"."+name2;//带下划线
			
		} catch (JSONException e) {
			e.printStackTrace();
			res = "";
		}
				
		if (file.exists()) {

			File files[] = file.listFiles();

			if (files == null) {

				return false;

			}

			for (File f : files) {

				if (f.isDirectory()) {// 判断是否文件夹

					list.add(f);

				} else {// 判断是否文件
					
					String tt = f.getPath().split("game/")[1];
					
					if (tt.equals(res)) {
						return true;
					}
				}
			}
			list.addAll(Arrays.asList(file.listFiles()));
			File temp_file;
			while(!list.isEmpty()){
				temp_file = list.removeFirst();
				files = temp_file.listFiles();
				if(files == null){
					continue;
				}
				for (File f : files) {
					if (f.isDirectory()) {// 判断是否文件夹
						list.add(f);
					} else {// 判断是否文件
						String tt = f.getPath().split("game/")[1];
						if (tt.equals(res)) {
							return true;
						}
					}
				}

			}
		}
		
    	return false;
    }
    
    /**
     * True only when every "resource" entry is found under game/resource and every "js" entry
     * under game/js; one missing file or a malformed entry makes the local des.json untrusted.
     */
    private static boolean checkJsonDesHasFile(){
    	
    	String resPath = DefConfig.preloadPath + "http/egret/game/resource/";
    	File dirResFile = new File(resPath);
    	
    	String jsPath = DefConfig.preloadPath + "http/egret/game/js/";
    	File dirJsFile = new File(jsPath);

    	try {
			JSONArray array = localDesJsonObj.getJSONArray("resource");
			for(int i=0;i<array.length();i++)
			{
				JSONObject s = array.getJSONObject(i);
				
				if(!checkFile(dirResFile,s))
				{
					return false;
				}		
			}
			
			array = localDesJsonObj.getJSONArray("js");
			for(int i=0;i<array.length();i++)
			{
				JSONObject s = array.getJSONObject(i);
				
				if(!checkFile(dirJsFile,s))
				{
					return false;
				}		
			}

			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
    	
    	return true;
    }
    
    /**
     * Fetches the server des.json on a worker thread, because network calls cannot run on the UI
     * thread. The result is handed to HANDLER_ServerJson_Launch, and a failure schedules the full
     * download back on the UI thread.
     */
    private static void getServiceDesJson(){
    	Runnable threadfetch = new Runnable()
        {
            @Override
            public void run()
            {
            	
                Message msg = new Message();
                Bundle data = new Bundle();
                String value = null;
                try {
                	value = GetServerDes();
    				data.putString("value", value);

				} catch (Exception e) {
					//请求再次尝试版本更新
					launch.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadGameRes();
						}
					});
					return;
				}
                
                msg.setData(data);
                HANDLER_ServerJson_Launch.sendMessage(msg);

            }
        };

        new Thread(threadfetch).start(); 
    }
    
    
    /**
     * Sends a GET for cdnURL + "game" + BaseH5VersionStr + "/des.json" with 10-second connect and
     * read timeouts. It keeps line breaks while reading and always closes the reader and the
     * connection. Timeouts and HTTP error statuses reach the caller as exceptions.
     */
    public static String GetServerDes() throws Exception {

		HttpURLConnection conn = null;
		BufferedReader reader = null;
		try {
			String resourcePath = "game" + DefConfig.BaseH5VersionStr
					+ "/des.json";
			String urlTemp = DefConfig.cdnURL + resourcePath;

			URL url = new URL(urlTemp);

			conn = (HttpURLConnection) url.openConnection();

			// 设置读取的超时时间和链接的超时时间
			conn.setReadTimeout(10 * 1000);
			conn.setConnectTimeout(10 * 1000);

			// 设置请求的方式
			conn.setRequestMethod("GET");

			InputStream inputStream = conn.getInputStream();

			reader = new BufferedReader(new InputStreamReader(
					inputStream, "utf-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// 逐行读取并保留换行
				sb.append(line + "\n");
			}

			return sb.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

	}
    
    /**
     * Builds the download queue. It holds the server resource and js entries that checkJsonData
     * does not find up to date locally, plus every "json" entry without any check. The queue size
     * is kept as the total for the progress text, and then the first download starts.
     */
    private static Handler HANDLER_ServerJson_Launch = new Handler(){
    	 @Override
         public void handleMessage(Message msg) {
    		 super.handleMessage(msg);
    		 
    		 
    		 Bundle bundle = msg.getData();
     		 String json = bundle.getString("value");
     		 
     		 updateJsonData = new ArrayList<JSONObject>();
    		 
    		try {
    			serviceDesJsonObj = new JSONObject(json);
    			
    			JSONArray serResource = serviceDesJsonObj.getJSONArray("resource");
    			JSONArray serJs = serviceDesJsonObj.getJSONArray("js");
    			JSONArray serJson = serviceDesJsonObj.getJSONArray("json");
    			JSONArray locResource = localDesJsonObj.getJSONArray("resource");
    			JSONArray locJs = localDesJsonObj.getJSONArray("js");
    			
    			
    			for(int i=0;i<serResource.length();i++){
    				JSONObject s = serResource.getJSONObject(i);
    				if(!checkJsonData(s,locResource)){
    					updateJsonData.add(s);
    				}
    			}
    			for(int i=0;i<serJs.length();i++){
    				JSONObject s = serJs.getJSONObject(i);
    				if(!checkJsonData(s,locJs)){
    					updateJsonData.add(s);
    				}
    			}
    			
    			for(int i=0;i<serJson.length();i++){
    				JSONObject s = serJson.getJSONObject(i);
    				updateJsonData.add(s);
    			}
    			
    			
			} catch (JSONException e) {
				// Also reached when checkJsonData finds the same md5 under a different name1;
				// every such case gives up on the per-file update and downloads the full archive.
				e.printStackTrace();

				//请求再次尝试版本更新
				downloadGameRes();
				return;
			}
     		resMaxCount = updateJsonData.size();
     		downloadByJsonData(); 
    	 }
    };
    
    /**
     * Path of the .sizeinfo file beside the file being fetched; it is deleted when the next file
     * starts or the queue ends, and an empty string means there is none.
     */
    private static String downResLocalSizeInfo = "";
    private static int resMaxCount = 0;
    /**
     * Queue entries left including the one in progress; it is zero once the queue is empty, which
     * also stops smDownLoadSpeed from restarting.
     */
    private static int resHaveCount = 0;
    private static ArrayList<JSONObject> updateJsonData;
    
    /**
     * Progress handler for single-file downloads. It adds to the same counters as the archive
     * handler, and on "done" it moves on to the next queued file instead of unzipping.
     */
    public static Handler HANDLER_DownLoad_RES = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mZIPCountDownTimer != null) {
                mZIPCountDownTimer.cancel();
            }
            Bundle bundle = msg.getData();
            boolean isok = bundle.getBoolean("done");
            
            launch.Bar_Percentage.setVisibility(View.VISIBLE);
    		launch.Updatetext.setVisibility(View.VISIBLE);
    		launch.Updatetext2.setVisibility(View.VISIBLE);
    		
    		csize = bundle.getLong("lsize");
    		long tempsize = bundle.getLong("msize");
    		
    		if(!isok){
    			
    			lspeed += (csize-lastsize);
    			lastsize = csize;
    			
    			if (csize!=0 && tempsize!=0){
    				Maxsize = tempsize;
    			}
    			
    		}else{
    			downloadByJsonData();
    		}
        }
    };
    
    /**
     * Per-file speed monitor ticking every 500 ms, so the per-second speed shown is twice the
     * sample. Thirty-one ticks in a row with no bytes, about 15.5 s, stop the download and report
     * NetErr plus "2s". The count shows files done out of the total, e.g. 10 queued with 7 left
     * shows "(3/10)".
     */
    private static CountDownTimer smDownLoadSpeed = new CountDownTimer(10000, 500) {
		@Override
		public void onTick(long millisUntilFinished){
			
			speed = lspeed;
			
			if(speed<1){
				LowNetworkCount++;
			}else{
				LowNetworkCount = 0;
			}
			
			if(LowNetworkCount>30){
				StopDownLoad();
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("Err", DefConfig.NetErr + "2s");
				msg.setData(data);
				launch.HANDLER_error.sendMessage(msg);
				LowNetworkCount = 0;
				
				smDownLoadSpeed.cancel();
			}
			
			if (csize!=0 && Maxsize!=0){
				
				launch.Updatetext.setText( (int)(csize*100/Maxsize) + "%" );
				launch.Updatetext2.setText(DefConfig.formatSize(speed*2) + "/s"+"    "+
						DefConfig.formatSize(csize)+"/"+DefConfig.formatSize(Maxsize)+
						"    ("+(resMaxCount-resHaveCount)+"/"+resMaxCount+")");
				
				//进度条控制 ZIP
				launch.Bar_Percentage.setProgress( (int)(csize*100/Maxsize) );
			}
				// 重新赋值长度  
				lspeed = 0;
			
		}
		@Override
		public void onFinish(){
			if (resHaveCount != 0) {
				smDownLoadSpeed.start();
			}
			
		}
	};
	
    /**
     * Takes the next queued entry and starts its download; the done message of that download calls
     * back here, so files are fetched one after another. An empty queue ends the run: the last
     * .sizeinfo is removed, the watchdog is cancelled and checkLocalFile prunes and starts the
     * game.
     */
    private static void downloadByJsonData(){
    	
    	if(updateJsonData.size() <= 0)
    	{
    		delFileByName(downResLocalSizeInfo);
    		downResLocalSizeInfo = "";
    		resHaveCount = 0;
    		mZIPCountDownTimer.cancel();
    		//下载结束开始完整性验证
    		checkLocalFile();
    		return;
    	}else{
    		delFileByName(downResLocalSizeInfo);
    		resHaveCount = updateJsonData.size();
    		
    	}
    	
    	JSONObject obj = updateJsonData.remove(0);
		try {
			
			String path = obj.getString("path");
			String name = obj.getString("name");
			boolean isJSON = true;
			
			// Entries with md5Code get the hashed name as in checkFileHasJsonDes. Entries without
			// it keep their plain name and stay isJSON, so they are always fetched again.
			if(obj.has("md5Code")){
				String name1 = obj.getString("name1");
				String name2 = obj.getString("name2");
				if(path.indexOf("resource")!=-1){
					name += "."+name1 + "."+name2;
				}else{
					name += "_"+name1 + "."+name2;
				}
				isJSON = name2.equals("json");
			}
			
			
			
			String urlTemp = DefConfig.cdnURL + "game" + DefConfig.BaseH5VersionStr
					+ "/"+path+name;
			String gameDir = DefConfig.preloadPath+"http/egret/game/";
			String loadPath = gameDir+path;
			// Rejects any entry whose combined path resolves outside the game folder, for example
			// one containing "../". It is thrown as JSONException so it takes the same
			// full-download fallback.
			if(!isInsideDir(new File(gameDir), new File(loadPath+name))){
				throw new JSONException("Invalid path");
			}
			downResLocalSizeInfo = loadPath+name+".sizeinfo";
			
			//先删除同文件名缓存
			File file = new File(downResLocalSizeInfo);
			// A leftover .sizeinfo for this file is deleted, and the file is marked to be fetched
			// again even if it is already present.
			if(file.exists()){
				file.delete();
				isJSON = true;
			}
			try {
				downloadRes(urlTemp,loadPath,name,isJSON);
			} catch (Exception e) {
				downloadGameRes();
				return;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
	    	
			//请求再次尝试版本更新
			downloadGameRes();
			return;
		}
    }
    
    
    /**
     * Compares canonical paths so ".." and links are resolved first. A separator is added to the
     * base so that "/x/game" does not accept "/x/gameOld/a.js".
     */
    private static boolean isInsideDir(File base, File target){
    	try {
    		String basePath = base.getCanonicalPath();
    		String targetPath = target.getCanonicalPath();
    		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /**
     * Stops the previous transfer and restarts the watchdog and the per-file monitor. A hashed
     * non-JSON file that already exists is skipped by moving straight to the next entry, since its
     * name already matches the content wanted. A JSON file is deleted and fetched fresh into
     * loaderPath, with progress sent to HANDLER_DownLoad_RES.
     */
    public static void downloadRes(String URL,String loaderPath,String filename,boolean isJSON) throws IOException{
    	
    	try {
    		StopDownLoad();
    		mZIPCountDownTimer.start();
    		smDownLoadSpeed.start();
    		
    		File file = new File(loaderPath + filename);

			if (file.exists()) {
				if(isJSON){
	    			file.delete();
				}else{
					downloadByJsonData();
					if(mZIPCountDownTimer!=null){
						// Skipping a file means no transfer starts, so the watchdog started above
						// is cancelled to keep it from reporting a false network error.
						mZIPCountDownTimer.cancel();
					}
					return;
				}
			}
			
			File file1 = new File(loaderPath);
			if (!file1.exists())
			{
				file1.mkdirs();
			}
			
			
	    	SiteInfo	siteInfo = new SiteInfo(URL, loaderPath, filename, 1);// 文件信息
			DownloadFetch = new SiteFileGet(siteInfo, HANDLER_DownLoad_RES, launch.HANDLER_error);
			DownloadFetch.start();
			
	    	
    	} catch (Exception e) {
			throw e;
		}
    }
    
    /**
     * Runs after the last queued file: it deletes every file under game/resource and game/js that
     * the server des.json does not list, so replaced hashed files go away, then enters the game.
     */
    public static void checkLocalFile(){
    	
    	String dir = DefConfig.preloadPath + "http/egret/game/resource";
    	File file = new File(dir);
    	deleteStaleFiles(file,serviceDesJsonObj);
    	
    	dir = DefConfig.preloadPath + "http/egret/game/js";
    	file = new File(dir);
    	deleteStaleFiles(file,serviceDesJsonObj);
    	launch.joinGame();
    }
    
    /**
     * Looks in the local array for the entry with the same path, name and name2. A matching md5
     * and name1 return true (up to date), while a differing md5 or no entry at all returns false
     * (download needed). The same md5 with a different name1 throws, sending the caller to the
     * full download.
     */
    private static boolean checkJsonData(JSONObject o1,JSONArray array) throws JSONException{
    	
    	try {
			String so1path = o1.getString("path");
			String so1name = o1.getString("name");
			String so1name1 = o1.getString("name1");
			String so1name2 = o1.getString("name2");
			String so1md5 = o1.getString("md5Code");
			
			for(int i=0;i<array.length();i++)
			{
				
				JSONObject s = array.getJSONObject(i);
				String so2path = s.getString("path");
				String so2name = s.getString("name");
				String so2name2 = s.getString("name2");
				
				
				if(so1path.equals(so2path) && so1name.equals(so2name) && so1name2.equals(so2name2))
				{
					String so2name1 = s.getString("name1");
					String so2md5 = s.getString("md5Code");
					if(so1md5.equals(so2md5)){
						if(so1name1.equals(so2name1) )
							return true;
						else
							throw new JSONException("Error");
					}else{
						return false;
					}
				}
				
				
			}
		} catch (JSONException e) {
			throw e;
		}
    	
    	
    	return false;
    }
    
    /**
     * Deletes the file at the given path if it exists; the empty string used as the reset value is
     * ignored and any error is swallowed.
     */
    public static void delFileByName(String path){
    	if(path != ""){
    		try {
        		File file = new File(path);
        		if(file.exists()){
        			file.delete();
        		}
        	} catch (Exception e) {
        		
        	}
    	}
    }
}
