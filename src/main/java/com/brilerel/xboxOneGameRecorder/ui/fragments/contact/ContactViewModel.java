/*
 * Holds one placeholder string for the contact screen, set in the constructor and exposed as
 * read-only LiveData through getText.
 */
package com.brilerel.xboxOneGameRecorder.ui.fragments.contact;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ContactViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public ContactViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is contact fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
