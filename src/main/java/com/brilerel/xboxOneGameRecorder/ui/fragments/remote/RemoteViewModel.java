/*
 * Holds one text value in a MutableLiveData, set to a fixed string at construction, and hands
 * observers the read-only LiveData through getText.
 */
package com.brilerel.xboxOneGameRecorder.ui.fragments.remote;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RemoteViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public RemoteViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is remote fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
