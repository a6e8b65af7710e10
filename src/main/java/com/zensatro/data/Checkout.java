/*
 * Response that carries an express checkout token, the purchase URL and the cancel and success
 * redirect URLs; it counts as valid only when token is non-null.
 */
package com.zensatro.data;

public class Checkout extends Response 
{
	public String cancel_redirect_url;
	public String success_redirect_url;
	// Express Checkout Token
	String token, paypal_purchase_url;

	public Checkout() 
	{
		
	}
	
	public String getToken()
	{
		return token;
	}
	
	public String getPurchaseURL()
	{
		return paypal_purchase_url;
	}

	@Override
	public String toString() 
	{
		return "token : " + token;
	}

	@Override
	public boolean isValid() {
		return (getToken() == null)? false : true;
	}

}
