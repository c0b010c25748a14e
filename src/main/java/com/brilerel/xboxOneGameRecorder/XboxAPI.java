package com.brilerel.xboxOneGameRecorder;

import androidx.navigation.NavController;

import com.brilerel.xboxOneGameRecorder.remote.XboxController;

/**
 * Implemented by MainActivity to give other classes shared controller and navigation state.
 */
public interface XboxAPI {
    /**this interface define all the getters and setters of MainActivity*/
    XboxController getXboxController();  // xbox controller object

    NavController getNavController();  // nav controller that used to change fragments

    /**
     * Starts false in MainActivity and lives only as long as that instance.
     */
    boolean isTriedAutoConnect();

    void setTriedAutoConnect(boolean isTriedAutoConnect);

    boolean isAdsFree();

}
