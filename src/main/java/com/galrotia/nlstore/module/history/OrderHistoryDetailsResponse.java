/*
 * Wraps the documents list returned by a details request and offers two lookups over it: the best
 * document to review and a document by id.
 */
package com.galrotia.nlstore.module.history;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderHistoryDetailsResponse implements Serializable {
    @SerializedName("documents")
    List<OrderHistoryDetailedDocument> documents = new ArrayList<>();

    /**
     * Sorts a copy, so the list order seen by getDocuments stays as received. Reviewable documents
     * sort first, so if the first one cannot be reviewed then no document can, and the method
     * returns null.
     */
    public OrderHistoryDetailedDocument getDocForReview() {
        if (documents == null || documents.isEmpty()) {
            return null;
        }

        List<OrderHistoryDetailedDocument> l1 = new ArrayList<>(documents);
        Collections.sort(l1, OrderHistoryDetailedDocument.REVIEW_COMPARATOR);

        // первый в списке
        OrderHistoryDetailedDocument d = l1.get(0);
        return d.can_review() ? d : null;
    }

    /**
     * Returns the first document whose getId equals invoice_id, or null when none matches.
     */
    public OrderHistoryDetailedDocument getDoc(long invoice_id) {
        for (OrderHistoryDetailedDocument doc: documents) {
            if (doc.getId() == invoice_id) {
                return doc;
            }
        }

        return null;
    }

    public List<OrderHistoryDetailedDocument> getDocuments() {
        return documents;
    }

}
