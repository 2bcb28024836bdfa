/*
 * A Firebase messaging service subclass that overrides nothing, so it keeps only the base class
 * behaviour.
 */
package com.talretia.amsn.Firebase;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFibaseService extends FirebaseMessagingService {

}
