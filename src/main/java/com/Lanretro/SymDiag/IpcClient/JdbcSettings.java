package com.Lanretro.SymDiag.IpcClient;

/**
 * The Data of a JbcCmd packet; the field names are the JSON keys.
 */
public class JdbcSettings {
	public String Driver;
	public String Url;
	public String Username;
	public String Password;
	public String Domain;
	public String Sql;
}
