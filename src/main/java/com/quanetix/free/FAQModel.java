package com.quanetix.free;

//This is a data class
public class FAQModel {
    /**
     * Filled from a child of FAQ/ through the no-arg constructor, so field names must match the
     * stored keys.
     */
    public String question;
    public String answer;

    public FAQModel(){}

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
