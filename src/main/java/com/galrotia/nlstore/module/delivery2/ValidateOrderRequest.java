/*
 * Mutable order-validation request built from an earlier DeliveryVariantRequest, copying its
 * delivery variant, store id and postamat. Callers then fill in recipient, address, delivery
 * intervals, agreements and payments through setters that return this, so the calls can be
 * chained. Payments are kept as a map from payment type to amount; get_payment_sum totals them.
 * set_payment_clear resets payments together with the cash-on-delivery agreement and cardholder
 * data.
 */
package com.galrotia.nlstore.module.delivery2;

import com.galrotia.nlstore.ui.activity.MapYandexActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ValidateOrderRequest
	extends DeliveryVariantRequest
	implements Serializable
{
	/**
	 * Payment type to amount; set_payment removes a type instead of storing null.
	 */
	protected final HashMap<String,Float> _payment_map_wrapper;
	/**
	 * Final map whose contents are replaced by set_pod_cardholder and emptied by
	 * set_payment_clear.
	 */
	protected final HashMap<String,String> cardholder;
	/**
	 * Always true, since the constructor fixes it and nothing changes it.
	 */
	protected final boolean force_finish_approved_sum;
	/**
	 * Boxed flags stay null until set, which is different from false.
	 */
	protected Boolean worldwide_agreement;
	protected Boolean pod_agreement;
	protected String comment;
	protected String city_name;
	protected String index;
	protected String recipient_surname;
	protected String recipient_name;
	protected String recipient_name2;
	protected String recipient_phone;
	protected String recipient_email;
	protected Boolean data_processing_agreement;
	protected Boolean inside_mrr_agreement;
	protected String street;
	protected String house;
	protected String building;
	protected String room;
	protected LatLngPoint yandex_delivery_point;
	protected DateTimeInterval yandex_delivery_interval;
	protected DateTimeInterval delivery_interval;
	protected DateTimeInterval fast_delivery_interval;
	///////////////////////////////////////////////////////////////


	public ValidateOrderRequest(DeliveryVariantRequest prev){
		// prev must be non-null; its store_id and postamat are copied after the superclass
		// constructor runs.
		super(prev,prev.delivery_variant);
		force_finish_approved_sum = true;
		_payment_map_wrapper = new HashMap<>();
		cardholder = new HashMap<>();
		store_id = prev.store_id;
		postamat = prev.postamat;
	}

	//
	// setters
	//
	@Override
	public ValidateOrderRequest set_postamat(Integer postamat){
		this.postamat = postamat;
		return this;
	}
	
	@Override
	public ValidateOrderRequest set_store_id(String store_id){
		this.store_id = store_id;
		return this;
	}
	
	/**
	 * A null point clears street, house, room and coordinates but leaves building as it is. The
	 * point's flat goes into room and its coordinates are narrowed to float.
	 */
	public ValidateOrderRequest set_yandex_point(MapYandexActivity.YandexPoint point){
		this.street = point!=null ? point.street : null;
		this.house = point!=null ? point.house : null;
		this.room = point!=null ? point.flat : null;
		this.yandex_delivery_point = point!=null ?  new LatLngPoint((float)point.lat,(float)point.lng) : null;
		return this;
	}
	
	/**
	 * Reads the keys "house", "building" and "flat"; a missing key gives null, and street is not
	 * touched.
	 */
	public ValidateOrderRequest set_home(HashMap<String,String> home){
		if (home==null){
			this.room = null;
			this.building = null;
			this.house = null;
		}else{
			this.house = home.get("house");
			this.building = home.get("building");
			this.room = home.get("flat");
		}
		return this;
	}

	public ValidateOrderRequest set_comment(String comment){
		// Blank text such as "   " becomes null, while other comments are kept untrimmed.
		this.comment = comment==null || comment.trim().isEmpty() ? null : comment;
		return this;
	}
	
	/**
	 * A null sum removes that payment type, so it drops out of get_payment_sum.
	 */
	public ValidateOrderRequest set_payment(String type,Float sum){
		if (sum==null)
			_payment_map_wrapper.remove(type);
		else
			_payment_map_wrapper.put(type,sum);
		return this;
	}

	/**
	 * Clears the payment amounts, the cash-on-delivery agreement and the cardholder together.
	 */
	public ValidateOrderRequest set_payment_clear(){
		_payment_map_wrapper.clear();
		pod_agreement = null;
		cardholder.clear();
		return this;
	}
	
	public ValidateOrderRequest set_pod_cardholder(HashMap<String,String> owner){
		this.cardholder.clear();
		if (owner!=null)
			this.cardholder.putAll(owner);
		return this;
	}
	
	/**
	 * Adds every non-null amount and returns 0 for an empty map.
	 */
	public float get_payment_sum(){
		float sum = 0;
		for(Map.Entry<String,Float> entry : _payment_map_wrapper.entrySet()){
			Float pay = entry.getValue();
			if (pay!=null)
				sum+=pay;
		}
		// Rounds to two decimals: 12.5 plus 7.333 gives 19.833, which times 100 is 1983.3, rounds
		// to 1983 and divides back to 19.83.
		return (float)java.lang.Math.round(sum*100f)/100f;
	}
	
	/**
	 * Returns the live map, so changes made through it change this request.
	 */
	public HashMap<String,Float> _payment_map_wrapper(){return _payment_map_wrapper;}

	//
	// setters
	//

	public ValidateOrderRequest set_check_data_processing_agreement(Boolean data_processing_agreement){
		this.data_processing_agreement = data_processing_agreement;
		return this;
	}
	public ValidateOrderRequest set_check_inside_mrr_agreement(Boolean inside_mrr_agreement){
		this.inside_mrr_agreement = inside_mrr_agreement;
		return this;
	}
	public ValidateOrderRequest set_check_worldwide_agreement(Boolean worldwide_agreement){
		this.worldwide_agreement = worldwide_agreement;
		return this;
	}
	public ValidateOrderRequest set_city_name(String city_name){
		this.city_name = city_name;
		return this;
	}
	public ValidateOrderRequest set_index(String index){
		this.index = index;
		return this;
	}
	/**
	 * The three interval setters are independent, and setting one does not clear the others.
	 */
	public ValidateOrderRequest set_interval_delivery(DateTimeInterval val){
		this.delivery_interval = val;
		return this;
	}
	public ValidateOrderRequest set_interval_fast_delivery(DateTimeInterval val){
		this.fast_delivery_interval = val;
		return this;
	}
	public ValidateOrderRequest set_interval_yandex_delivery(DateTimeInterval val){
		this.yandex_delivery_interval = val;
		return this;
	}
	public ValidateOrderRequest set_pod_agreement(Boolean pod_agreement){
		this.pod_agreement = pod_agreement;
		return this;
	}
	public ValidateOrderRequest set_recipient_email(String recipient_email){
		this.recipient_email = recipient_email;
		return this;
	}
	public ValidateOrderRequest set_recipient_name(String recipient_name){
		this.recipient_name = recipient_name;
		return this;
	}
	public ValidateOrderRequest set_recipient_name2(String recipient_name2){
		this.recipient_name2 = recipient_name2;
		return this;
	}
	public ValidateOrderRequest set_recipient_phone(String recipient_phone){
		this.recipient_phone = recipient_phone;
		return this;
	}
	public ValidateOrderRequest set_recipient_surname(String recipient_surname){
		this.recipient_surname = recipient_surname;
		return this;
	}

	public ValidateOrderRequest set_street(String street){
		this.street = street;
		return this;
	}
}
