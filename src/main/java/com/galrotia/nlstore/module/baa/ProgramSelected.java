package com.galrotia.nlstore.module.baa;

import java.io.Serializable;

/**
 * The user's saved program choice; program_slug is null when nothing is chosen yet.
 */
public class ProgramSelected implements Serializable {
    /**
     * Check for null before matching it against a program's slug.
     */
    public final String program_slug;

    public ProgramSelected(String program_slug) {
        this.program_slug = program_slug;
    }
}
