package com.fennolio.redirection;

/**
 * This class is used to set the Blade Information.
 * 
 */
public class BladeInfo
{

	private int colorDepth;
	private String hostname;
	private String username;
	private String password;
	
	/**
	 * Creates the blade information.
	 * 
	 * @param colorDepth as int
	 * @param hostname as String
	 * @param username as String
	 * @param password as String
	 */
	
	public BladeInfo( int colorDepth, String hostname, String username, String password )
	{
		this.colorDepth = colorDepth;
		this.hostname = hostname;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Gets the color depth.
	 * 
	 * @return color depth as int.
	 */
	public int getColorDepth()
	{
		return colorDepth;
	}
	
	/**
	 * Gets the host name.
	 * 
	 * @return Host name as String.
	 */
	public String getHostname()
	{
		return hostname;
	}
	
	/**
	 * Gets the user name.
	 * 
	 * @return user name as String.
	 */
	public String getUsername()
	{
		return username;
	}
	
	/**
	 * Gets the password.
	 * 
	 * @return password as String.
	 */
	public String getPassword()
	{
		return password;
	}
}
