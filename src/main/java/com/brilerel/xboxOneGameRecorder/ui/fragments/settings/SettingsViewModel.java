/*
 * ViewModel that holds a fixed placeholder string as read-only LiveData; the value is set once in
 * the constructor and this class never changes it.
 */
package com.brilerel.xboxOneGameRecorder.ui.fragments.settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SettingsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SettingsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is options fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
