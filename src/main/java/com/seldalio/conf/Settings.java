/*
 * Serializable holder of user defaults: buddy contact, saved cards, ring-back and text-back flags,
 * default vehicle and payment type, account credentials and a messaging registration token. The
 * constructor creates the deprecated single card and makes sure the card list exists. Java
 * deserialization does not run this constructor, so a null list read from a stream stays null
 * until initCards is called.
 */
package com.seldalio.conf;

import com.seldalio.common.CreditCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Settings implements Serializable
{
	public static final long serialVersionUID = 4421010770719522716L;
		
	public String buddyName;
	public String buddy_phone = null;
	public List<CreditCard> cards = null;
	
	public boolean ring_back = false; 
	public boolean text_back = false;	
	public String def_vehicle_type = "";
	public int def_payment_type = -1;	// >=0 indicates default set
	public String acc_name ="";
	public String acc_user_name = "";
	public String acc_user_pwd ="";	
	public boolean buddyArriveText = false;
	public boolean buddyCompleteText = false;	
	
	public String fcm_registration_token = ""; 
	
	@Deprecated
	public CreditCard card = null;
	
	public Settings()
	{
		card = new CreditCard();
		initCards();
	}
	
	/**
	 * Returns the first card flagged isDefault, or null when none is flagged, the list is empty,
	 * or cards is null and the resulting exception is caught.
	 */
	public CreditCard getDefaultCard() {
		try {
			for (CreditCard card : cards) {
				if (card.isDefault) {
					return card;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Creates the list only when it is null and returns the same list on every later call.
	 */
	public List<CreditCard> initCards() {
		if (cards == null) {
			cards = new ArrayList<CreditCard>();
		}
		return cards;
	}
}
