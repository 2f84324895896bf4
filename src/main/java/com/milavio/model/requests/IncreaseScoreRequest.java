/*
 * JSON body of the score route, carrying only the score type under score_type.
 */
package com.milavio.model.requests;

import com.google.gson.annotations.SerializedName;

public class IncreaseScoreRequest {

    @SerializedName("score_type")
    private final String scoreType;

    public IncreaseScoreRequest(String scoreType) {
        this.scoreType = scoreType;
    }
}
