package com.galrotia.nlstore.module.baa;

import java.io.Serializable;

/**
 * Body of the POST that stores the chosen program; the server answers with ProgramSelected.
 */
public class ProgramSelectPOSTRequest implements Serializable {
    /**
     * The slug of the chosen Program; there is no getter, so it is only sent.
     */
    protected final String program_slug;

    public ProgramSelectPOSTRequest(String program_slug) {
        this.program_slug = program_slug;
    }
}
