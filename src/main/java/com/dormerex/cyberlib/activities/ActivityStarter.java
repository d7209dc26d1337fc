/*
 * Builds and fires an intent that opens an activity, with a bundle carried under
 * Constants.ACTIVITY_BUNDLE. Each builder owns one starter. useContext and newActivity must be
 * called before start or startForResult, because both methods build the intent from those fields.
 */
package com.dormerex.cyberlib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dormerex.cyberlib.common.Constants;

public class ActivityStarter {

    private Activity mContext;
    private Class mClass;
    private Bundle mBundle;

    // Private constructor - we are using a Builder to construct
    private ActivityStarter() {
        // Empty by default, so the target gets a bundle extra even when withBundle is never
        // called.
        mBundle = new Bundle();
    }

    // Factory builder method
    public static ActivityStarterBuilder builder() {
        return new ActivityStarterBuilder();
    }

    // ActivityStarterBuilder builder
    public static class ActivityStarterBuilder {

        private ActivityStarter mStarter;

        private ActivityStarterBuilder() {
            mStarter = new ActivityStarter();
        }

        public ActivityStarterBuilder useContext(Activity context) {
            mStarter.mContext = context;
            return this;
        }

        public ActivityStarterBuilder withBundle(Bundle bundle) {
            mStarter.mBundle = bundle;
            return this;
        }

        public ActivityStarterBuilder newActivity(Class activity) {
            mStarter.mClass = activity;
            return this;
        }

        /**
         * Finishing happens after startActivity, so with finishParent true the caller closes and
         * the new screen takes its place.
         */
        public void start(boolean finishParent) {
            Intent intent = new Intent(mStarter.mContext, mStarter.mClass);
            intent.putExtra(Constants.ACTIVITY_BUNDLE, mStarter.mBundle);
            mStarter.mContext.startActivity(intent);
            if (finishParent) mStarter.mContext.finish();
        }

        /**
         * The result comes back to the context activity's onActivityResult with this requestCode.
         */
        public void startForResult(int requestCode) {
            Intent intent = new Intent(mStarter.mContext, mStarter.mClass);
            intent.putExtra(Constants.ACTIVITY_BUNDLE, mStarter.mBundle);
            mStarter.mContext.startActivityForResult(intent, requestCode);
        }

    }

}
