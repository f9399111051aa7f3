/*
 * Quick Settings tile that shows whether the overlay is visible and toggles it by broadcasting
 * ACTION_TOGGLE_MESH to the app's receiver. Other code calls requestRefresh to ask the system to
 * bind the tile, and onStartListening then redraws it.
 */
package com.oblelix.pixelbatterysaver;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class ServiceTile extends TileService {
	/**
	 * Icon, label and state all come from ServiceOverlay.isOverlayShown; when the tile is not
	 * bound, getQsTile returns null and nothing is updated.
	 */
	private void refreshTile() {
		Tile tile = getQsTile();
		if(tile == null) return;
		tile.setIcon(Icon.createWithResource(this,
		                                     ServiceOverlay.isOverlayShown() ? R.drawable.ic_fab_stop_service :
		                                     R.drawable.ic_fab_start_service));
		tile.setLabel(getString(ServiceOverlay.isOverlayShown() ?
				                        R.string.qstile_text_disable_mesh :
				                        R.string.qstile_text_enable_mesh));
		tile.setState(ServiceOverlay.isOverlayShown() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
		tile.updateTile();
	}

	public static void requestRefresh(Context context) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return;
		}
		requestListeningState(context, new ComponentName(context, ServiceTile.class));
	}

	@Override
	public void onClick() {
		final Intent intent = new Intent(this, BroadcastReceiver.class);
		intent.setAction("com.oblelix.pixelbatterysaver.ACTION_TOGGLE_MESH");
		sendBroadcast(intent);
		// The broadcast is handled asynchronously, and ServiceOverlay.toggle requests another
		// refresh after it has run.
		refreshTile();
	}

	@Override
	public void onStartListening() {
		super.onStartListening();
		refreshTile();
	}
}
