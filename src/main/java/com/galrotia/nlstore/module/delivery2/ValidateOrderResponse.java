/*
 * Immutable successful result of order validation, built on CartResponse so it also carries the
 * cart extra. Data groups the delivery, the order and a list of messages, and Total holds boxed
 * amounts that may be null. getMessage joins the message texts into one string for display.
 */
package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;
import java.util.List;

public class ValidateOrderResponse
	extends CartResponse
	implements Serializable
{
	
	public static class Total
		implements Serializable
	{
		public final Float discount;
		public final Float price;
		public final Float pv;
		public final Float delta;
		public Total(Float discount,Float price,Float pv,Float delta){
			this.discount = discount;
			this.price = price;
			this.pv = pv;
			this.delta = delta;
		}
	}

	/**
	 * Message is Serializable because Data holds a list of them, so Data that has messages can be
	 * serialized.
	 */
	public static class Message
		implements Serializable
	{
		public final String message;
		public final String html;
		public final String level;
		public Message(String message,String html,String level){
			this.message = message;
			this.html = html;
			this.level = level;
		}
	}
	
	public static class Data
		implements Serializable
	{
		/**
		 * Delivery and Order are kept as given; their contents come from the server response.
		 */
		public final Delivery delivery;
		public final Order order;          
		public final List<Message> messages;
		public Data(Delivery delivery,Order order,List<Message> messages){
			this.delivery = delivery;
			this.order = order;
			this.messages = messages;
		}
	}

	public final Data data;
	public ValidateOrderResponse(Extra extra,Data data){
		super(extra);
		this.data = data;
	}

	/**
	 * Joins message texts with a blank line between them, so "A" and "B" become "A\n\nB". Returns
	 * null when data or the list is missing and an empty string for an empty list.
	 */
	public String getMessage(){
		if (this.data!=null && this.data.messages!=null){
			StringBuilder sb = new StringBuilder();
			for(Message message:this.data.messages){
				if (sb.length()>0)
					sb.append("\n\n");
				sb.append(message.message);
			}
			return sb.toString();
		}
		return null;
	}

}
