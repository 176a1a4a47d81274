/*
 * Pages through the reviews of one product at a time, three per request, and keeps every page
 * received so callers can read either the latest page or all of them. fetch_next switches products
 * by cancelling the running call and dropping stored pages, then derives the next page number from
 * the last stored page and starts the call. The executor posts PROGRESS, then SUCCESSFUL after
 * appending the page, or FAILED. Readers pass the product id each time and get empty results for
 * any product other than the current one, and fetch_next throws CompleteException once the last
 * page has no next link.
 */
package com.galrotia.nlstore.module.products.reviews;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.CallExecutor;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class ProductReviewVM extends ViewModel {

    private static final int PAGE_SIZE = 3;

    /**
     * postValue may be called from any thread; if several events are posted before the main thread
     * runs, observers see only the last of them.
     */
    public final MutableLiveData<Event> eventLD = new MutableLiveData<>();

    private final NLApp app;
    /**
     * -1 means no product has been loaded yet, so the first fetch_next for any other id takes the
     * reset branch.
     */
    private int current_product_id = -1;
    /**
     * Holds one entry per successfully fetched page, in arrival order; the next page number is
     * derived from its size.
     */
    private final ArrayList<ProductReviewResponse> responses = new ArrayList<>();

    private final CallExecutor<ProductReviewResponse> executor = new  CallExecutor<ProductReviewResponse>() {
        @Override
        protected void onStart() {
            eventLD.postValue(Event.PROGRESS);
        }

        @Override
        protected void onResponse(Call<ProductReviewResponse> call, Response<ProductReviewResponse> response) {
            final ProductReviewResponse res = response.body();
            if (res != null) {
                responses.add(res);
                eventLD.postValue(Event.SUCCESSFUL);
            } else {
                eventLD.postValue(Event.FAILED);
            }
        }

        @Override
        protected void onFailure(Call<ProductReviewResponse> call, Throwable t) {
            eventLD.postValue(Event.FAILED);
        }
    };

    public ProductReviewVM(NLApp app) {
        this.app = app;
    }

    public void fetch_next(int product_id) throws CompleteException {
        if (current_product_id != product_id) {
            // The old product's call is cancelled and its pages are dropped before the id changes,
            // so the page count below starts from zero for the new product.
            executor.cancel();
            responses.clear();
            current_product_id = product_id;
        }

        // The page index is computed before start; if the last page had no next link,
        // get_next_page_index throws and no call is made.
        final Call<ProductReviewResponse> call = app.getNlApi()
                .getProductReview(product_id, get_next_page_index(product_id), PAGE_SIZE);

        executor.start(call, true);
    }

    public ArrayList<ProductReview> get_last_page_reviews(int product_id) {
        final ArrayList<ProductReview> result = new ArrayList<>();

        // Returns a new list, which is empty when another product is current, nothing is loaded
        // yet, or the last page has null results.
        if (current_product_id == product_id && !responses.isEmpty()) {
            final ProductReviewResponse res = responses.get(responses.size() - 1);
            if (res.results != null)
                result.addAll(res.results);
        }

        return result;
    }

    public ArrayList<ProductReview> get_all_reviews(int product_id) {
        final ArrayList<ProductReview> result = new ArrayList<>();

        if (current_product_id == product_id) {
            for (ProductReviewResponse res : responses)
                if (res.results != null)
                    result.addAll(res.results);
        }

        return result;
    }

    public boolean is_empty_for(int product_id) {
        return current_product_id != product_id || responses.isEmpty();
    }

    public boolean has_next(int product_id) {
        if (current_product_id == product_id && !responses.isEmpty()) {
            final ProductReviewResponse res = responses.get(responses.size() - 1);
            return res.next != null && !res.next.isEmpty();
        }

        // nothing loaded yet for this product, so the first page is still to come
        return true;
    }

    /**
     * Pages are numbered from 1: with two pages stored and a next link on the second, the result
     * is 2 + 1 = 3. A different product or an empty list gives 1.
     */
    private int get_next_page_index(int product_id) throws CompleteException {
        if (current_product_id == product_id && !responses.isEmpty()){
            final ProductReviewResponse res = responses.get(responses.size() - 1);
            // This is the same test as has_next, so whenever has_next returns false for a loaded
            // product, this throws.
            if (res.next == null || res.next.isEmpty())
                throw new CompleteException();
            else
                return responses.size() + 1;
        } else return 1;
    }

    public enum Event {
        DEFAULT,
        PROGRESS,
        SUCCESSFUL,
        FAILED;
    }

    /**
     * Checked exception signalling that every page has been fetched; fetch_next callers must
     * handle it.
     */
    public static class CompleteException extends Exception {

    }

}
