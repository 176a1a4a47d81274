/*
 * Immutable response describing how an order can be delivered, built on CartResponse so it also
 * carries the cart extra. Data groups three parts: Delivery with the delivery variants and server
 * messages, the delivery offices, and Options with the rules for input fields. Callers reach the
 * field rules through Data.get_field and its two shortcuts rather than walking the options list
 * themselves.
 */
package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;
import java.util.List;

public class DeliveryTypesResponse
	extends CartResponse
	implements Serializable
{
	public static class Variant
		implements Serializable
	{
		public final String price_verbose;
		public final String verbose;
		public final String name;
		public final Float price;
		public final String id;
		public final String label;
		public Variant(String price_verbose,String verbose,String name,Float price,String id,String label){
			this.price_verbose=price_verbose;
			this.verbose=verbose;
			this.name=name;
			this.price=price;
			this.id=id;
			this.label=label;
		}
	}

	public static class Delivery
		implements Serializable
	{
		public final Variant[] variants;
		public final String[] messages;
		public Delivery(Variant[] variants,String[] messages){
			this.variants=variants;
			this.messages=messages;
		}
		/**
		 * True only when the array exists and has at least one entry, so callers can skip
		 * get_messages when there is nothing to show.
		 */
		public boolean has_messages(){return messages!=null && messages.length>0;}
		/**
		 * Joins messages with ". " between them and returns an empty string for a null array, so
		 * ["A","B"] becomes "A. B".
		 */
		public String get_messages(){
			StringBuilder sb=new StringBuilder();
			if (messages!=null)
				for(String msg:messages){
					if (sb.length()>0) sb.append(". ");
					sb.append(msg);
				}
			return sb.toString();
		}
	}

	public static class Field
		implements Serializable
	{
		/**
		 * Both length limits are boxed, so either one can be null when no limit is given.
		 */
		public final	Integer	min_length;
		public final	Integer	max_length;
		public final	String	name;
		public final	boolean	required;
		public final	String	label;
		public Field(Integer min_length,Integer max_length,String name,boolean required,String label){
			this.min_length = min_length;
			this.max_length = max_length;
			this.name = name;
			this.required = required;
			this.label = label;
		}
	}  

	public static class Options
		implements Serializable
	{
		public final List<Field> fields;
		public Options(List<Field> fields){
			this.fields = fields;
		}
	}  

	public static class Data
		implements Serializable
	{
		public final Delivery delivery;              //- массив способов и варинтов доставки
		public final DeliveryOffices delivery_offices;
		public final Options options;
		public Data(Delivery delivery,DeliveryOffices delivery_offices,Options options){
			this.delivery = delivery;
			this.delivery_offices = delivery_offices;
			this.options = options;
		}
		/**
		 * Returns the first field whose name matches ignoring case, or null when options, its list
		 * or a match is missing. The argument must be non-null whenever fields exist, because
		 * equalsIgnoreCase is called on it.
		 */
		public Field get_field(String name){
			if (options!=null && options.fields!=null)
				for(Field fld:options.fields){
					if (name.equalsIgnoreCase(fld.name)){
						return fld;
					}
				}
			return null;
		}
		/**
		 * Shortcut with a fixed field name, so the caller gets null when the server sends no such
		 * field.
		 */
		public Field get_field_email(){
			return get_field("recipient_email");
		}
		public Field get_field_ww_agreement(){
			return get_field("worldwide_agreement");
		}
	}

	public final Data data;
	public DeliveryTypesResponse(CartResponse.Extra extra,Data data){
		super(extra);
		this.data = data;
	}
}
