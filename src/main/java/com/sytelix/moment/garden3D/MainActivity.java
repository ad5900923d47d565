/*
 * Provides an activity whose behaviour comes entirely from VideoFramesActivity, adding nothing of
 * its own.
 */
package com.sytelix.moment.garden3D;

import com.sytelix.moment.view.VideoFramesActivity;

public class MainActivity extends VideoFramesActivity
{
}
