package kr.co.ellevia.StoryOfSea;

/**
 * Adds no members, so all behavior comes from UnityPlayerNativeActivity.
 */
public class UnityPlayerActivity extends UnityPlayerNativeActivity{
}
