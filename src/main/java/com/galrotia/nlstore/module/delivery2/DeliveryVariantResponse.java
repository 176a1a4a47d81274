/*
 * Immutable response for one chosen delivery variant, built on CartResponse so it also carries the
 * cart extra. Data groups Payment and Options. Payment holds the payment gates and the payment
 * types. Options holds two flags. Each payment type's kind is found by comparing its name with
 * fixed strings.
 */
package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

public class DeliveryVariantResponse
	extends CartResponse
	implements Serializable
{
	public static class Options
		implements Serializable
	{
		public final boolean show_force_finish_approved_sum;
		/**
		 * Plain booleans, so a flag that is not given is false rather than null.
		 */
		public final boolean mixed_card_payment_allowed;
		public Options(boolean show_force_finish_approved_sum,boolean mixed_card_payment_allowed){
			this.show_force_finish_approved_sum = show_force_finish_approved_sum;
			this.mixed_card_payment_allowed = mixed_card_payment_allowed;
		}
	}

	public static class Payment
		implements Serializable
	{
		public final Gate[] gates;
		public final PaymentType[] payment_types;
		public Payment(Gate[] gates,PaymentType[] payment_types){
			this.gates = gates;
			this.payment_types = payment_types;
		}
	}

	public static class PaymentType
		implements Serializable
	{
		/**
		 * Names matched by the is_* checks below, ignoring case, so "PAYMENT_CARD" still counts as
		 * a card.
		 */
		private static final String REWARD = "payment_reward";
		private static final String CARD = "payment_card";
		private static final String PRESENT = "payment_present";
		private static final String POD = "payment_pod";
		/**
		 * Boxed, so a payment type can come without a balance.
		 */
		public final Float balance;
		public final String label;
		public final int id;
		public final String name;
		public final boolean fiscal;
		public PaymentType(Float balance,String label,int id,String name,boolean fiscal){
			this.balance = balance;
			this.label = label;
			this.id = id;
			this.name = name;
			this.fiscal = fiscal;
		}
		/**
		 * Each of these checks returns false for a null name instead of throwing.
		 */
		public boolean is_card(){
			return name!=null && name.equalsIgnoreCase(CARD);
		}
		public boolean is_pod(){
			return name!=null && name.equalsIgnoreCase(POD);
		}
		public boolean is_reward(){
			return name!=null && name.equalsIgnoreCase(REWARD);
		}
		public boolean is_present(){
			return name!=null && name.equalsIgnoreCase(PRESENT);
		}
	}

	public static class Gate
		implements Serializable
	{
		public final int index;
		public final String id;
		/**
		 * Reuses the field rules from DeliveryTypesResponse, so gate inputs carry the same length
		 * and required data as delivery fields.
		 */
		public final DeliveryTypesResponse.Field[] fields;
		public final String label;
		public Gate(int index,String id,DeliveryTypesResponse.Field[] fields,String label){
			this.index = index;
			this.id = id;
			this.fields = fields;
			this.label = label;
		}
	}

	public static class Data
		implements Serializable
	{
		public final Payment payment;
		public final Options options;
		public Data(Payment payment,Options options){
			this.payment = payment;
			this.options = options;
		}
	}

	public final Data data;
	public DeliveryVariantResponse(CartResponse.Extra extra,Data data){
		super(extra);
		this.data = data;
	}
}
