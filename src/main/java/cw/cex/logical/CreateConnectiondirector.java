/*
 * Starts connection directors, each call doing its work on a newly spawned thread.
 * startAllDirector reads the auto-login user list: when it is empty it only prepares the director
 * of the current number (listener, background thread, creation, server address, version) without
 * calling start. Otherwise it repeats that setup for each user, also creating the user's files and
 * setting credentials and a stored session ID, then calls start. StartNewDirector does the full
 * setup for one given name and password.
 */
package cw.cex.logical;

import android.util.Log;

import cw.cex.data.IPreference;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IGlobalConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class CreateConnectiondirector
{
	
	/**
	 * Returns at once; the caller cannot tell when the directors have been set up.
	 */
	public void startAllDirector(final IGlobalConfig gConfig){
		Thread thread = new Thread(new Runnable(){
			public void run(){
				List<String> auto_list = gConfig.getAutoLoginUsers();
				Log.i("lxh","Auto Login User size is :"+auto_list.size());
				if(auto_list.size() == 0)
				{
					String name = CEXContext.getCurrentCexNumber();
					IConnectionDirector director = CEXContext
							.getConnectionDirector(name);
					
					// stop runs before any setup, so a director that is already running is stopped
					// before its listener, thread and address are set again.
					director.stop();
					
					IPreference pref = CEXContext.getPreference(name);
					director.addConnectionDirectorListener((IConnectionDirectorListener) pref);
					((ConnectionDirector) director).startBackgroundThread();
					director.createConnectionDirector();	
					// Stays empty when the host name cannot be resolved; the exception is only
					// printed and setServerAddress still receives the empty host.
					String host="";
					if(gConfig.isTestServer() == true)
					{
						try
						{
							InetAddress	adr = InetAddress.getByName(gConfig.getTestServerIP());
							host = adr.getHostAddress();
						}catch (UnknownHostException e)
						{
							e.printStackTrace();
						}
						
						director.setServerAddress(host,gConfig.getTestServerPort());
						
					}else
					{
						try
						{
							InetAddress adr = InetAddress.getByName(gConfig.getServerIP());
							host = adr.getHostAddress();
						}catch (UnknownHostException e)
						{
							e.printStackTrace();
						}
						director.setServerAddress(host,gConfig.getServerPort());
					}
					((ConnectionDirector) director).setSoftVersion(gConfig
							.getAppVersionName());
				}else
				{
					// Users are set up one after another on this same thread, so a slow DNS lookup
					// for one user delays every user after it.
					for(int i = 0 ;i < auto_list.size();i++)
					{
						String userName = auto_list.get(i);
						
						IConnectionDirector director = CEXContext.getConnectionDirector(userName);
						gConfig.createAllFilesForDirector(userName);
						director.stop();
					
						IPreference pref = CEXContext.getPreference(userName);
						director.addConnectionDirectorListener((IConnectionDirectorListener)pref);
						((ConnectionDirector)director).startBackgroundThread();
						director.createConnectionDirector();
						
						String host="";
						if(gConfig.isTestServer() == true)
						{
							try
							{
								InetAddress adr = InetAddress.getByName(gConfig.getTestServerIP());
								host = adr.getHostAddress();
							}catch (UnknownHostException e)
							{
								e.printStackTrace();
							}
							director.setServerAddress(host,gConfig.getTestServerPort());
						}else
						{
							try
							{
								InetAddress adr = InetAddress.getByName(gConfig.getServerIP());
								host = adr.getHostAddress();
							}catch (UnknownHostException e)
							{
								e.printStackTrace();
							}
							director.setServerAddress(host,gConfig.getServerPort());
						}
                        director.setUserName(userName);
                        director.setPassword(pref.getPreference(IPreference.KEY_PASSWORD).getValue());
                        // Defaults to 0 when the stored main_sessionID is missing or not an
                        // integer; any exception from the lookup or from parseInt, for example on
                        // "abc", is swallowed.
                        int sid = 0;
                        try{
                        	sid = Integer.parseInt(pref.getPreference("main_sessionID").getValue());
                        }catch(Exception e){}
                        
                        director.setSessionID(sid);
						((ConnectionDirector) director).setSoftVersion(gConfig.getAppVersionName());
							
						director.start();
					}
				}
				
			}
		});
		thread.start();
		
	}
	/**
	 * Same setup as one pass of the auto-login loop, except the password comes from the caller,
	 * the start type is set to 0, stop is not called first and no files are created.
	 */
	public void StartNewDirector(final String name,final String password){
		Thread thread = new Thread(new Runnable(){
			public void run(){
				IConnectionDirector director = CEXContext.getConnectionDirector(name);
                
				IPreference pref = CEXContext.getPreference(name);
				director.addConnectionDirectorListener((IConnectionDirectorListener)pref);
				((ConnectionDirector)director).startBackgroundThread();
				director.createConnectionDirector();
				
				String host="";
				if(CEXContext.getGlobalConfig().isTestServer() == true)
				{
					try
					{
						InetAddress adr = InetAddress.getByName(CEXContext.getGlobalConfig().getTestServerIP());
						host = adr.getHostAddress();
					}catch (UnknownHostException e)
					{
						e.printStackTrace();
					}
					director.setServerAddress(host,CEXContext.getGlobalConfig().getTestServerPort());
				}else
				{
					try
					{
						InetAddress adr = InetAddress.getByName(CEXContext.getGlobalConfig().getServerIP());
						host = adr.getHostAddress();
					}catch (UnknownHostException e)
					{
						e.printStackTrace();
					}
					director.setServerAddress(host,CEXContext.getGlobalConfig().getServerPort());
				}
				director.setStartType(0);
				
				director.setUserName(name);
				
				director.setPassword(password);
				
				int sid = 0;
                try{
                	sid = Integer.parseInt(pref.getPreference("main_sessionID").getValue());
                }catch(Exception e){}
                
                director.setSessionID(sid);
					((ConnectionDirector) director).setSoftVersion(CEXContext.getGlobalConfig().getAppVersionName());
				director.start();
			}
			
			// Collects each device user whose director reports state 2 or 4 and stops it; returns
			// true only if at least one was stopped, false when none matched or the name array was
			// null or empty.
			public boolean stopAllConnection(final IGlobalConfig globCongig){
					 
				    String[] allUserName = globCongig.getAllDeviceUserName();
				    List<String>  onLineUser = new ArrayList<String>();
				  
					boolean ret = false;
					if(allUserName != null && allUserName.length > 0){
						for(int i = 0 ; i < allUserName.length ; i++){
							int state = CEXContext.getConnectionDirector(allUserName[i]).getConnectionState();
							if(state == 2 
									|| state == 4){
								onLineUser.add(allUserName[i]);
							}
						}
					}
					if(onLineUser != null && onLineUser.size() > 0){
						for(int i = 0 ;i < onLineUser.size();i++){
							IConnectionDirector director  = CEXContext.getConnectionDirector(onLineUser.get(i));
							director.stop();
							ret =  true;
						}
						return ret;
					 }
					else{
						return ret;
					}
				}
		});
		thread.start();
	}
	
	public class User{
		public String mUserName = "";
		public int mStatusFlag = 0;
	}
	
}
