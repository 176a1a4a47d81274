package com.galrotia.nlstore.module;

import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.NLApi;

/**
 * Common base of the module view models: keeps the application and its shared API client, which
 * the subclasses read directly.
 */
public abstract class ModuleVM extends ViewModel {

    protected final NLApp app;
    protected final NLApi api;

    public ModuleVM(NLApp app) {
        this.app = app;
        // Read once here; subclasses use this reference, not a fresh getNlApi call.
        this.api = app.getNlApi();
    }

}
