/*
 * An empty subclass that takes all its behaviour from UnityPlayerNativeActivity.
 */
package jp.braverex.singekionline;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
