/*
 * Routes the chat UI's dialog work through one static `Handler`. Public calls store a dialog or
 * data and post a numbered message. The handler then opens the chat or progress dialog, pushes
 * data into the chat dialog, or passes a cancel flag to the progress dialog. Show and update data
 * wait in static fields until their message is handled. Each handler step is skipped unless its
 * dialog is in the matching shown or hidden state, so calls made before `showDialog`, or after a
 * dismiss, have no visible effect.
 */
package com.miraro.chatbot.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.miraro.chatbot.feedback.FeedbackDialog;
import com.miraro.chatbot.dialog.ChatDialog;
import com.miraro.chatbot.mqtt.JsonParams;

public class DialogController {
    private FeedbackDialog progressDialog;
    private ChatDialog dialog;

    /**
     * Static, so the handler reads the latest value when it runs; a second set before the first
     * message is handled makes both messages use the newer data.
     */
    private static JsonParams pendingShowData;
    private static JsonParams pendingUpdateData;

    private static DialogController instance;

    public static DialogController getInstance() {
        if (instance == null) {
            instance = new DialogController();
        }
        return instance;
    }

    private DialogController() {
    }

    /**
     * Created when the class is first loaded, so it is bound to that thread's `Looper`. The `what`
     * values match the posting methods: 0 progress, 1 chat dialog, 2 show data, 3 update data, 4
     * cancel flag.
     */
    private static Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    DialogController.getInstance().openProgress();
                    break;
                case 1:
                    DialogController.getInstance().openDialog();
                    break;
                case 2:
                    DialogController.getInstance().showPendingDialog();
                    break;
                case 3:
                    DialogController.getInstance().updatePendingDialog();
                    break;
                case 4:
                    // `obj` holds the boxed `Boolean` set by `requestProgressCancelable`; no other
                    // message type carries it.
                    DialogController.getInstance().setProgressCancelable((boolean)msg.obj);
                    break;
            }
        }
    };

    public void showProgress(Activity activity, String title, String content) {
        // The dialog is built on the caller's thread, and only showing it is posted; each call
        // dismisses and replaces the previous progress dialog.
        dismissProgress();
        progressDialog = new FeedbackDialog(activity, title, content);
        Message msg = Message.obtain();
        msg.what = 0;
        messageHandler.sendMessage(msg);
    }


    /**
     * Replaces the stored chat dialog without dismissing the old one, then posts the open.
     */
    public void showDialog(Activity activity) {
        dialog = new ChatDialog(activity);
        Message msg = Message.obtain();
        msg.what = 1;
        messageHandler.sendMessage(msg);
    }

    public void setPendingShow(JsonParams data) {
        pendingShowData = data;
        Message msg = Message.obtain();
        msg.what = 2;
        messageHandler.sendMessage(msg);
    }

    public void setPendingUpdate(JsonParams data) {
        pendingUpdateData = data;
        Message msg = Message.obtain();
        msg.what = 3;
        messageHandler.sendMessage(msg);
    }

    /**
     * The flag reaches the progress dialog only if that dialog is showing when the message is
     * handled.
     */
    public void requestProgressCancelable(boolean cancelable) {
        Message msg = Message.obtain();
        msg.what = 4;
        msg.obj = cancelable;
        messageHandler.sendMessage(msg);
    }

    /**
     * Data that arrives while the chat dialog is hidden is dropped, not replayed later.
     */
    private void showPendingDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.showWithData(pendingShowData);
        }
    }

    private void updatePendingDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.updateWithData(pendingUpdateData);
        }
    }

    private void openDialog(){
        if (dialog != null && !dialog.isShowing()) {
            dialog.showDialog();
        }
    }

    /**
     * Unlike the open calls, dismissal runs on the caller's thread without posting; an open still
     * waiting in the queue is dropped.
     */
    public void dismissDialog(){
        messageHandler.removeMessages(1);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void openProgress(){
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.showDialog();
        }
    }

    public void dismissProgress(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setProgressCancelable(boolean cancelable) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.showResultToast(cancelable);
        }
    }
}
