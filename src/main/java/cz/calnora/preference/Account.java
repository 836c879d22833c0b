/*
 * Holds one username and password pair, as read and written by the accounts JSON.
 */
package cz.calnora.preference;

public class Account{
	public String username;
	public String password;

    public Account(){

    }
	
	public Account(String username, String password){
		this.username = username;
		this.password = password;
	}
}
