/*
 * Response holding a success flag and a special_id, and exposing the error text inherited from
 * Response.
 */
package com.zensatro.data;

public class Coupon extends Response
{
	boolean success;
	int special_id;
	public Coupon() 
	{
	}
	
	public boolean getSuccess()
	{
		return success;
	}
	
	public String error()
	{
		return error;
	}
	
	public int getId() 
	{
		return special_id;
	}
	
}
