/*
 * Holds one Extafree user's login, password and one-character permission, and turns them into a
 * line-based wire format. Fields are escaped, joined with colons, Base64-encoded through
 * ConnectionThread and ended with CR LF. getUserList does the reverse for a whole reply: it splits
 * the reply on CR LF and decodes each record into a user without a password.
 */
package pl.bralefen.extafreeplus.model.base;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

public class User {
	private String login;
	private String password;
	/**
	 * isAdmin compares this against '2'; no other value has a meaning in this class.
	 */
	private char permissions;
	
	public byte[] getDataLoginPasswordPermissions() {
		// Backslashes are doubled before colons become \; so the backslash added for a colon is
		// not doubled again: a:b becomes a\;b and a\b becomes a\\b, which leaves the plain colon
		// free to act as the field separator.
		String login = this.login.replace("\\", "\\\\").replace(":", "\\;");
		String password = this.password.replace("\\", "\\\\").replace(":", "\\;");
		String s  = new StringBuilder(login).append(":").append(password).append(":").append(permissions).toString();	//dodać znaki /r/n
		// getBytes encodes with the platform default charset.
		byte[] data = s.getBytes();
		data = ConnectionThread.toBase64(data);
		byte[] data_ = new byte[data.length + 2];
		System.arraycopy(data, 0, data_, 0, data.length);
		// Appends CR LF after the Base64 text; each getData method adds the same terminator, and
		// getUserList splits on it.
		data_[data_.length - 2] = 13;
		data_[data_.length - 1] = 10;
		return data_;
	}
	
	public byte[] getDataLoginPermissions() {
		String login = this.login.replace("\\", "\\\\").replace(":", "\\;");
		String s  = new StringBuilder(login).append(":").append(permissions).toString();	//dodać znaki /r/n
		byte[] data = s.getBytes();
		data = ConnectionThread.toBase64(data);
		byte[] data_ = new byte[data.length+2];
		System.arraycopy(data, 0, data_, 0, data.length);
		data_[data_.length - 2] = 13;
		data_[data_.length - 1] = 10;
		return data_;
	}
	
	public byte[] getDataLoginPassword() {
		String login = this.login.replace("\\", "\\\\").replace(":", "\\;");
		String password = this.password.replace("\\", "\\\\").replace(":", "\\;");
		String s  = new StringBuilder(login).append(":").append(password).toString();	//dodać znaki /r/n
		byte[] data = s.getBytes();
		data = ConnectionThread.toBase64(data);
		byte[] data_ = new byte[data.length+2];
		System.arraycopy(data, 0, data_, 0, data.length);
		data_[data_.length - 2] = 13;
		data_[data_.length - 1] = 10;
		return data_;
	}
	
	public byte[] getDataLogin() {
		String login = this.login.replace("\\", "\\\\").replace(":", "\\;");
		byte[] data = login.getBytes();	//dodać znaki /r/n
		data = ConnectionThread.toBase64(data);
		byte[] data_ = new byte[data.length+2];
		System.arraycopy(data, 0, data_, 0, data.length);
		data_[data_.length - 2] = 13;
		data_[data_.length - 1] = 10;
		return data_;
	}
	
	public byte[] getDataPassword() {
		String password = this.password.replace("\\", "\\\\").replace(":", "\\;");
		byte[] data = password.getBytes();	//dodać znaki /r/n
		data = ConnectionThread.toBase64(data);
		byte[] data_ = new byte[data.length+2];
		System.arraycopy(data, 0, data_, 0, data.length);
		data_[data_.length - 2] = 13;
		data_[data_.length - 1] = 10;
		return data_;
	}

	public boolean isAdmin() {
		return permissions == '2';
	}
	
	public User(String login, String password, char permissions) {
		super();
		this.login = login;
		this.password = password;
		this.permissions = permissions;
	}

	public String getLogin() {	return login;}
	public void setLogin(String login) {this.login = login;	}
	public String getPassword() {return password;}
	public void setPassword(String password) {this.password = password;}
	public char getPermissions() {return permissions;}
	public void setPermissions(char permissions) {	this.permissions = permissions;}

	/**
	 * Leaves password null, so on users made here the getData methods that escape the password
	 * throw a NullPointerException; only getDataLogin and getDataLoginPermissions work on them.
	 */
	public User(String login, char permissions) {
		super();
		this.login = login;
		this.permissions = permissions;
		Log.i("NEW USER", login + " X " + permissions);
	}

	/**
	 * Zwraca listę userów wysłaną przez system Extafree
	 */
	public static List<User> getUserList(byte[] b) {
		List<User> userList = new ArrayList<User>();
		int prev = 0;
		// Scans for each CR LF pair; bytes after the last pair never become a user, and input
		// shorter than two bytes yields an empty list.
		for(int i=0; i<b.length-1; i++) {
			if(b[i] == 13 && b[i+1] == 10) {
				// The record runs from prev up to and including the CR byte at i.
				byte[] record = new byte[i-prev+1];
				System.arraycopy(b, prev, record, 0, record.length);
				byte[] data = ConnectionThread.fromBase64(record);
				if (data != null && data.length > 0) {
					// The last decoded byte becomes the permission char.
					byte permission = data[data.length-1];
					String login = new String(data);
					if (login.length() >= 2) {
						// Drops the last two characters, which in the login:permission layout of
						// getDataLoginPermissions are the colon and the permission; escape
						// sequences in the login are left as they are.
						login = login.substring(0, login.length()-2);
						userList.add(new User(login, (char)permission));
					}
				}
				// Skips the CR LF pair so the next record starts right after it.
				prev = i+2;
			}
		}
		return userList;
	}
}
