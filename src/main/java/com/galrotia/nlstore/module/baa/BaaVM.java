/*
 * Runs a multi-step flow and reports it through one LiveData. It waits on the user login event
 * stream, then either loads the quiz answers or asks the server which program is selected, loading
 * that program by slug when one is set. Each outcome is posted to state_ld as a progress marker,
 * an answer list, a child list, a Program, or a BaaException subtype that carries enough data for
 * repeat() to re-run the failed step. token_header is refreshed on each login event and passed to
 * every API call here, so a call made before the first event sends whatever value the field holds.
 */
package com.galrotia.nlstore.module.baa;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.disposables.Disposable;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BaaVM extends ViewModel {

    private final static String LOG_TAG = "BAA_VM";

    /**
     * Marker type: the single progress_status instance is posted while a request runs, so
     * observers can recognise it by its type.
     */
    public static class BaaProgressStatus {}

    /**
     * Base of every error state; each subclass names the step that failed so repeat() can re-run
     * exactly that step.
     */
    public abstract static class BaaException extends Exception {}
    public static class BaaLoginException extends BaaException {}
    /**
     * slug is the program being chosen when the error arose; null means the failure came from
     * reading the current selection, and repeat() then re-reads it.
     */
    public static class BaaSelectedException extends BaaException {
        public final String slug;
        public BaaSelectedException(String slug) {
            this.slug = slug;
        }
    }
    /**
     * slug is the program whose details could not be loaded; repeat() requests that same slug
     * again.
     */
    public static class BaaProgramException extends BaaException {
        public final String slug;
        public BaaProgramException(String slug) {
            this.slug = slug;
        }
    }
    public static class BaaAnswersException extends BaaException {}

    private final NLApp app;
    private final NLApi api;
    private final UserVM userVM;

    private Disposable ng_disposable;
    private String token_header;

    public BaaVM(NLApp app) {
        this.app = app;
        api = app.getNlApi();
        userVM = app.getUserVM();
    }

    /**
     * Disposing the old subscription first keeps a single handler reacting to login events. quiz
     * picks what runs after a successful login: the answers list when true, the current program
     * selection when false. NG_LOGIN_DEFAULT starts a login, so the flow moves on by itself to
     * success or failure.
     */
    public void start(boolean quiz) {
        if (ng_disposable != null) ng_disposable.dispose();
        ng_disposable = userVM.ng_login_observable().subscribe(e -> {
            // Refreshed on every event so later requests in this flow send the latest token.
            token_header = userVM.ng_token_header();
            Log.d(LOG_TAG, "ng_login_event = " + e);
            switch (e) {
                case NG_LOGIN_PROGRESS:
                    postProgressState();
                    break;
                case NG_LOGIN_SUCCESS:
                    if (quiz) {
                        get_answers();
                    } else {
                        get_program_selected();
                    }
                    break;
                case NG_LOGIN_DEFAULT:
                    userVM.ng_login();
                    break;
                case NG_LOGIN_FAIL:
                    postErrorState(new BaaLoginException());
                    break;
            }
        });
    }

    /**
     * Only shows the nested choices of an answer; no request is made.
     */
    public void chose_answer(Answer answer) {
        postAnswerChildrenState(answer.children);
    }

    /**
     * Picking a child sends its program to the server as the new selection.
     */
    public void chose_child_answer(Answer.Child child) {
        select_program(child.program);
    }

    public void get_answers() {
        answers_executor.start(api.baa_answers(token_header), true);
    }

    /**
     * Kept so a failed or slugless response can be reported as BaaProgramException with the
     * requested slug.
     */
    private void get_program_slug(String slug) {
        program_slug = slug;
        program_slug_executor.start(api.baa_program_slug(token_header, slug), true);
    }

    private void get_program_selected() {
        // A null post_slug marks this as a read, so an empty reply falls back to the answers list
        // instead of an error.
        post_slug = null;
        program_selected_executor.start(api.baa_program_selected_get(token_header), true);
    }

    private String post_slug;
    /**
     * post_slug marks this as a choice: an empty reply becomes BaaSelectedException with this
     * slug, and repeat() retries the same choice.
     */
    public void select_program(String slug) {
        post_slug = slug;
        program_selected_executor.start(api.baa_program_selected_chose(token_header, new ProgramSelectPOSTRequest(slug)), false);
    }

    /**
     * A non-null body becomes the answers state; a null body or a network failure both become
     * BaaAnswersException.
     */
    private final CallExecutor<List<Answer>> answers_executor = new CallExecutor<List<Answer>>() {
        @Override protected void onStart() {
            postProgressState();
        }
        @Override protected void onResponse(Call<List<Answer>> call, Response<List<Answer>> response) {
            List<Answer> answers = response.body();
            if (answers != null) {
                postAnswersState(answers);
            } else {
                postErrorState(new BaaAnswersException());
            }
        }
        @Override protected void onFailure(Call<List<Answer>> call, Throwable t) {
            Log.e(LOG_TAG, "ошибка ANSWERS: " + t.getMessage());
            postErrorState(new BaaAnswersException());
        }
    };

    private String program_slug;
    /**
     * A Program is accepted only if it has a slug; otherwise the requested slug is reported in
     * BaaProgramException.
     */
    private final CallExecutor<Program> program_slug_executor = new CallExecutor<Program>() {
        @Override protected void onStart() {
            postProgressState();
        }
        @Override protected void onResponse(Call<Program> call, Response<Program> response) {
            Program program = response.body();

            if (program != null && program.slug != null) {
                program_slug = null;
                postProgramState(program);
            } else {
                postErrorState(new BaaProgramException(program_slug));
            }
        }
        @Override protected void onFailure(Call<Program> call, Throwable t) {
            Log.e(LOG_TAG, "ошибка PROGRAM SLUG: " + t.getMessage());
            postErrorState(new BaaProgramException(program_slug));
        }
    };

    /**
     * Shared by the read and the choice, which post_slug tells apart. Example: a read that returns
     * program_slug "x" loads program "x"; a read with no slug shows the answers; a choice of "y"
     * that returns no slug posts BaaSelectedException("y").
     */
    private final CallExecutor<ProgramSelected> program_selected_executor = new CallExecutor<ProgramSelected>() {
        @Override protected void onStart() {
            postProgressState();
        }
        @Override protected void onResponse(Call<ProgramSelected> call, Response<ProgramSelected> response) {
            ProgramSelected ps = response.body();

            if (ps != null && ps.program_slug != null) {

                get_program_slug(ps.program_slug);
                post_slug = null;
            } else {

                if (post_slug == null) {
                    get_answers();
                } else {
                    postErrorState(new BaaSelectedException(post_slug));
                }
            }
        }
        @Override protected void onFailure(Call<ProgramSelected> call, Throwable t) {
            Log.e(LOG_TAG, "ошибка PROGRAM SELECTED: " + t.getMessage());
            postErrorState(new BaaSelectedException(post_slug));
        }
    };

    /**
     * One stream for every state, typed Object, so observers must dispatch on the runtime type;
     * postValue lets callbacks post from any thread.
     */
    private final MutableLiveData<Object> state_ld = new MutableLiveData<>(null);

    private final BaaProgressStatus progress_status = new BaaProgressStatus();

    private void postProgramState(Program program) {
        state_ld.postValue(program);
    }

    private void postAnswersState(List<Answer> data) {
        state_ld.postValue(data);
    }

    private void postAnswerChildrenState(List<Answer.Child> data) {
        state_ld.postValue(data);
    }

    private void postProgressState() {
        state_ld.postValue(progress_status);
    }

    private void postErrorState(BaaException e) {
        state_ld.postValue(e);
    }

    /**
     * Maps each exception type back to the request that failed; any other subtype restarts the
     * login.
     */
    public void repeat(BaaException e) {
        if (e instanceof BaaLoginException) {
            userVM.ng_login();
        } else if (e instanceof BaaSelectedException) {
            String slug = ((BaaSelectedException) e).slug;
            if (slug == null) {
                get_program_selected();
            } else {
                select_program(slug);

            }
        } else if (e instanceof BaaProgramException) {
            get_program_slug(((BaaProgramException) e).slug);

        } else if (e instanceof BaaAnswersException) {
            get_answers();

        } else {
            userVM.ng_login();
            Log.e(LOG_TAG, "это шо за ошибка?? О_о");
        }
    }

    /**
     * Stops listening to login events once the model is destroyed.
     */
    @Override protected void onCleared() {
        if (ng_disposable != null) ng_disposable.dispose();
        super.onCleared();
    }

    public LiveData<Object> state_ld() {
        return state_ld;
    }

}
