package com.brilerel.xboxOneGameRecorder.model;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One saved recording as the saved videos list shows it.
 */
@Getter
@AllArgsConstructor
public class SavedVideoItem {
    private final String fileName;
    private final String fileDuration;
    private final String fileSize;
    private final String creationDate;
    private final File file;
}
