/*
 * Keeps the list of new-message dialogs for the UI, refreshed by polling a chat manager counter in
 * the background. The constructor starts a repeating counter request on the io scheduler. Each
 * successful result, handled on the main thread, may trigger refreshNewMessages, which fetches the
 * dialogs, keeps those whose other user is connected and publishes them to both
 * messageCountSubject and messageLiveData. All subscriptions go into one CompositeDisposable that
 * onCleared clears, so polling ends with the ViewModel.
 */
package com.m123.chat.android.library.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Success;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

public class MessageViewModel  extends ViewModel {

    private final String TAG = MessageViewModel.class.getSimpleName();

    /**
     * Holds the polling and refresh subscriptions so that onCleared can stop them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private MutableLiveData<List<Dialog>> messageLiveData = new MutableLiveData<>();
    /**
     * A PublishSubject, so subscribers only get lists emitted after they subscribe; the last list
     * is not replayed.
     */
    private Subject<List<Dialog>> messageCountSubject = PublishSubject.create();
    /**
     * Starts at 0 and changes only through setMessageCountValue or direct use of the exposed
     * LiveData; the poll subscriber compares each polled count against it.
     */
    private MutableLiveData<Integer> messageCountLiveData = new MutableLiveData<>(0);

    /**
     * Counts handled successful poll results and drives the periodic refresh in the poll
     * subscriber.
     */
    private int messageCountCalls = 0;

    public MessageViewModel() {
        initNewMessageCounter();
    }

    public Integer getMessageCountValue() {
        return messageCountLiveData.getValue();
    }

    public void setMessageCountValue(Integer value) {
        messageCountLiveData.setValue(value);
    }

    public void refreshNewMessages() {
        // The fetch runs on the io scheduler and results arrive on the main thread, which
        // LiveData.setValue requires; each call adds one more disposable to the container.
        disposables.add(Single.fromCallable(new Callable<ChatResult<ArrayList<Dialog>>>() {
            @Override
            public ChatResult<ArrayList<Dialog>> call() throws Exception {
                return ChatApplication.getInstance().getManager().getNewMessages();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ChatResult<ArrayList<Dialog>>>() {
            @Override
            public void accept(ChatResult<ArrayList<Dialog>> result) throws Exception {
                // Non-Success results are dropped without touching the live data, so the previous
                // list stays in place.
                if(result instanceof Success) {
                    List<Dialog> dialogList = MessageViewModel.this.filterConnected((ArrayList<Dialog>) ((Success) result).getData());
                    messageCountSubject.onNext(dialogList);
                    messageLiveData.setValue(dialogList);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.d(TAG, "Error during refresh messages $it");
            }
        }));
    }

    private List<Dialog> filterConnected(ArrayList<Dialog> dialogs) {
        List<Dialog> connectedDialogs = new ArrayList<>();
        // A null or empty input gives an empty list, never null, and null entries are skipped.
        if(dialogs != null && dialogs.size() > 0) {
            for (Dialog dialog : dialogs) {
                if(dialog != null && dialog.getOtherUser().getConnected()) {
                    connectedDialogs.add(dialog);
                }
            }
        }
        return connectedDialogs;
    }

    private void initNewMessageCounter() {
        // Polls the new messages counter repeatedly, waiting between calls and after errors
        Flowable<ChatResult<Integer>> defaultBackoffFlowable = Flowable.fromCallable(new Callable<ChatResult<Integer>>() {
            @Override
            public ChatResult<Integer> call() throws Exception {
                return ChatApplication.getInstance().getManager().getNewMessagesCounter();
            }
        }).repeatWhen(new Function<Flowable<Object>, Flowable<Long>>() {
            @Override
            public Flowable<Long> apply(Flowable<Object> objectFlowable) throws Exception {
                return objectFlowable.flatMap(new Function<Object, Flowable<Long>>() {
                    @Override
                    public Flowable apply(Object value) throws Exception {
                        if(value instanceof Success) {
                            return Flowable.timer(10, TimeUnit.SECONDS);
                        } else if(value instanceof com.m123.chat.android.library.utils.result.Error) {
                            return Flowable.timer(15, TimeUnit.SECONDS);
                        }
                        return Flowable.timer(5, TimeUnit.SECONDS);
                    }
                });
            }
        }).retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
            @Override
            public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                return throwableFlowable.delay(15, TimeUnit.SECONDS);
            }
        });

        disposables.add(defaultBackoffFlowable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ChatResult<Integer>>() {
            @Override
            public void accept(ChatResult<Integer> result) throws Exception {
                if(result instanceof Success) {
                    messageCountCalls++;
                    // The counter is incremented here as well as on the line above, so starting
                    // from 0 the checked values are 1, 3, 5, 7 and so on; a refresh runs on the
                    // 3rd, 8th, 13th and every fifth success after that.
                    if(messageCountCalls++ % 5 == 0) {
                        refreshNewMessages();
                    }
                    // A refresh also runs when the polled count differs from the stored value. The
                    // poll never stores the count itself, so a differing count triggers a refresh
                    // on every poll until setMessageCountValue updates it.
                    if(!Objects.equals(messageCountLiveData.getValue(), ((Success) result).getData())) {
                        refreshNewMessages();
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.d(TAG, "Error during refresh messages count $it");
            }
        }));
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // clear disposes every subscription, which stops the polling loop, while leaving the
        // container usable.
        disposables.clear();
    }

    /**
     * Returns the mutable LiveData itself, so callers can set values on it as well as observe it.
     */
    public MutableLiveData<List<Dialog>> getMessageLiveData() {
        return messageLiveData;
    }

    public Subject<List<Dialog>> getMessageCountSubject() {
        return messageCountSubject;
    }

    public MutableLiveData<Integer> getMessageCountLiveData() {
        return messageCountLiveData;
    }
}
