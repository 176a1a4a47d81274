/*
 * Error result of order validation, holding three maps from key to message arrays that Gson fills
 * from the JSON names in the annotations; the constructor sets only the cart extra. Each has_*
 * method checks one map for content, and has_any_errors combines them. The get_* methods flatten a
 * map into text with one line per entry or message. Only the cart text uses the cart from extra,
 * to show item names instead of ids.
 */
package com.galrotia.nlstore.module.delivery2;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class ValidateOrderErrorResponse
	extends CartResponse
{
	
	/**
	 * Keys are problem names; has_delivery_variants_interval looks for the "delivery_interval" key
	 * here.
	 */
	@SerializedName("delivery_variants")
	private HashMap<String,String[]> delivery_variants;
	
	@SerializedName("cart")
	private HashMap<String,String[]> cart_errors;
	
	@SerializedName("payment")
	private HashMap<String,String[]> payment_errors;

	public ValidateOrderErrorResponse(Extra extra){
		super(extra);
	}
	
	//////// cart ////////////////////////////

	public boolean has_cart_errors(){
		return cart_errors!=null && !cart_errors.isEmpty();
	}
	
	/**
	 * Builds one line per cart entry as "key:msg1, msg2." and returns an empty string when the map
	 * is absent. The key is swapped for an item's short_name when that item's id, as text, equals
	 * the key. For example, key "17" with ["out of stock","limit"] and cart item 17 named "Tea"
	 * gives "Tea:out of stock, limit.".
	 */
	public String get_cart_errors(){
		if (cart_errors==null) return "";
		StringBuilder out = new StringBuilder();
		for(Map.Entry<String,String[]> entry:cart_errors.entrySet()){
			String key = entry.getKey();
			// replace the item id with its short name when the item is in the cart
			if (extra!=null && extra.cart!=null){
				for(CartItem item:extra.cart){
					if (("" + item.id).equals(key)){
						key = item.short_name;
						break;
					}
				}
			}
			String[] error = entry.getValue();
			// Adds a newline before every entry except the first.
			if (!out.toString().isEmpty()) out.append('\n');
			out.append(key);
			if (error!=null && error.length>0){
				out.append(":");
				for(String item:error)
					out.append(item).append(", ");
				// Both deletes use the same index because the first shift moves the space into
				// idx, which strips the trailing ", " before the period.
				int idx = out.lastIndexOf(", ");
				out.deleteCharAt(idx);
				out.deleteCharAt(idx);
				out.append('.');
			}
		}
		return out.toString();
	}

	//////// payment ////////////////////////////

	public boolean has_payment_errors(){
		return payment_errors!=null && !payment_errors.isEmpty();
	}
	
	/**
	 * Writes every payment message on its own line and drops the keys.
	 */
	public String get_payment_errors(){
		if (payment_errors==null) return "";
		StringBuilder out = new StringBuilder();
		for(Map.Entry<String,String[]> entry:payment_errors.entrySet())
			for(String error:entry.getValue()){
				if (!out.toString().isEmpty()) out.append('\n');
				out.append(error);
			}
		return out.toString();
	}

	//////// delivery_variants ////////////////////////////

	public boolean has_delivery_variants(){
		return delivery_variants!=null && !delivery_variants.isEmpty();
	}

	/**
	 * True when the key is present even if its message array is empty.
	 */
	public boolean has_delivery_variants_interval(){
		return delivery_variants!=null && delivery_variants.containsKey("delivery_interval");
	}
	
	/**
	 * Same flattening as payment errors: one message per line with keys dropped.
	 */
	public String get_delivery_variants(){
		if (delivery_variants==null) return "";
		StringBuilder out = new StringBuilder();
		for(Map.Entry<String,String[]> entry:delivery_variants.entrySet())
			for(String error:entry.getValue()){
				if (!out.toString().isEmpty()) out.append('\n');
				out.append(error);
			}
		return out.toString();
	}
	
	//////// main ////////////////////////////
	
	public boolean has_any_errors(){return has_cart_errors() || has_payment_errors() || has_delivery_variants();}
	
	/**
	 * Reports only the cart and payment flags, not delivery variants.
	 */
	@Override
	public String toString(){
		return super.toString() + " [has_cart_errors: " + has_cart_errors() + "], [has_payment_errors " + has_payment_errors() + "]";
	}

}
