/*
 * Groups optional appearance settings for the report screen, the feedback screen and the
 * notification. Most fields are colors held as Integer; the notification title can be given as a
 * resource id or as a string. Every field is public and nullable, there are no defaults, and the
 * class has no methods of its own.
 */
package com.jalvibex.library.data;

public class JalvibexAppearance {
    /**
     * These are Integer rather than int, so each one starts as null and unset can be told apart
     * from any real color value.
     */
    public Integer ReportBackgroundColor;
    public Integer ReportVersionColor;
    public Integer ReportSeverityLabelActiveColor;
    public Integer ReportActionBarButtonBackgroundClickedColor;
    public Integer ReportActionBarTextColor;
    public Integer ReportActionBarColor;
    public Integer ReportEditTextBackgroundColor;
    public Integer ReportTextColor;
    public Integer ReportHintColor;
    public Integer FeedbackErrorTextColor;
    public Integer FeedbackVersionChangedTextColor;
    public Integer FeedbackVersionChangedBackgroundColor;
    public Integer FeedbackEmailSkipTextColor;
    public Integer FeedbackInputTextHintColor;
    public Integer FeedbackInputTextColor;
    public Integer FeedbackBackgroundColor;
    public Integer FeedbackEmailContinueNotActiveColor;
    public Integer FeedbackEmailContinueActiveColor;
    public Integer FeedbackEmailContinueClickedColor;
    public Integer FeedbackOutgoingTextColor;
    public Integer FeedbackIncomingTextColor;
    public Integer FeedbackOutgoingBubbleColor;
    public Integer FeedbackIncomingBubbleColor;
    public Integer FeedbackBottomDelimiterColor;
    public Integer FeedbackEmailSkipBackgroundClickedColor;
    public Integer FeedbackEmailBackgroundColor;
    public Integer FeedbackTitleTextColor;
    public Integer FeedbackDateTextColor;
    public Integer FeedbackLoadingTextColor;
    public Integer FeedbackLoadingBarBackgroundColor;
    public Integer FeedbackActionBarColor;
    public Integer FeedbackActionBarButtonBackgroundClickedColor;
    /**
     * The title can be set both as a resource id and as a literal string; nothing here decides
     * which one is used.
     */
    public Integer NotificationTitleResId;
    public String NotificationTitle;
}
