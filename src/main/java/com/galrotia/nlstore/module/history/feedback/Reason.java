package com.galrotia.nlstore.module.history.feedback;

import java.io.Serializable;

/**
 * A reason attached to a given product review. No part of it is read by the present code, so no
 * field is declared.
 */
public class Reason implements Serializable {
}
