package com.milavio.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.milavio.ui.activities.MainActivity;

/**
 * A screen part that listens to a logic: it registers to its logic when created (before the
 * subclass's own onCreate body runs) and unregisters when destroyed, and hears the logic's
 * results on the main thread through its handler.
 */
public abstract class BaseFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Exception) {
                onGetDataError(((Exception) msg.obj).getMessage(), msg.what);
            } else {
                onGetDataDone(msg.obj, msg.what);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerToLogic();
    }

    @Override
    public void onDestroy() {
        unRegisterFromLogic();
        super.onDestroy();
    }

    /** The home this section is shown in; null in another screen. */
    protected MainActivity getMainActivity() {
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setThemeValues(view);
    }

    protected Handler getHandler() {
        return handler;
    }

    /** Colours the views for the current theme. */
    protected abstract void setThemeValues(View view);

    protected void registerToLogic() {
    }

    protected void unRegisterFromLogic() {
    }

    public void onGetDataDone(Object data, int callBackCode) {
    }

    public void onGetDataError(String errorMsg, int callBackCode) {
    }
}
