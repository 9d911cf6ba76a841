package dev.ellenor.app

import android.service.notification.NotificationListenerService

/** Service d'écoute des notifications, sans traitement propre. */
class MediaAccessService : NotificationListenerService()
