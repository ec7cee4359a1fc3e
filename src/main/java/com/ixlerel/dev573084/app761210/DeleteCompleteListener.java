/*
 * Result listener given to FileDeleteTask when a merged cache file is removed; it keeps the
 * service and path.
 */
package com.ixlerel.dev573084.app761210;

final class DeleteCompleteListener implements FileDeleteTask.DeleteResultListener {
    final AudioCacheService service; final String path;
    DeleteCompleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }
    @Override
    public void onDeleteResult(boolean success) {
    }
}
