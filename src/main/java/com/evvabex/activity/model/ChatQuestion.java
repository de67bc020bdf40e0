/*
 * Pairs a titled, typed group of question strings with a public isSelect flag that starts false.
 * The constructor and setQuestions keep the caller's list reference, so later changes to that list
 * show through getQuestions.
 */
package com.evvabex.activity.model;

import java.util.List;

public class ChatQuestion  {
    private List<String> questions;
    private String title;
    private String type;
    public boolean isSelect = false;

    public ChatQuestion(List<String> questions, String title, String type) {
        this.questions = questions;
        this.title = title;
        this.type = type;
    }

    public List<String> getQuestions() {
        return questions;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setQuestions(List<String> questions) {
        this.questions = questions;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Labels itself "QuestionSet" and leaves isSelect out of the text.
        return "QuestionSet{" +
                "questions=" + questions +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
