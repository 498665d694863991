package kr.co.ellevia.StoryOfSea;

/**
 * Adds no members, so all behavior comes from FishingMainActivity.
 */
public class UnityPlayerActivity extends FishingMainActivity{
}
