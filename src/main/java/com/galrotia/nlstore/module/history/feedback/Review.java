package com.galrotia.nlstore.module.history.feedback;

import java.io.Serializable;

/**
 * The review left for a history document. Only its presence is checked (has_review), so no field
 * is declared.
 */
public class Review implements Serializable {
}
