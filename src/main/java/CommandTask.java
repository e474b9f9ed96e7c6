/*
 * Runs one user command off the UI event thread for the controller. It disables commands on the
 * controller, calls the controller's handleCommand first, and then matches the source displayable
 * by identity against the controller's alerts, screens and gallery to take the follow-up step. It
 * enables commands again at the end. Because handleCommand runs first, the screens it builds for
 * the same command (the delete alerts, the help form and the exit options form) already exist when
 * this class shows them. ApiRequest.commandAction starts one task per command and drops commands
 * that arrive while commands are disabled.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Internal controller action wrapper.
 */

public final class CommandTask extends Thread {


    /**
     * The controller whose private state is reached through ApiRequest's static accessors.
     */
    private final ApiRequest owner;
    private final Displayable displayable;
    private final Command command;
    /**
     * Passed on to the postcard paths; ApiRequest.commandAction passes the same object here as for
     * owner.
     */
    private final ApiRequest controller;

    public CommandTask(ApiRequest owner, Displayable displayable, Command command,
            ApiRequest controller) {
        this.owner = owner;
        this.displayable = displayable;
        this.command = command;
        this.controller = controller;
    }

    public void run() {
        // Cleared before dispatch, so commands chosen while this task runs are dropped by
        // commandAction instead of running at the same time.
        ApiRequest.setCommandsEnabled(owner, false);
        ApiRequest.handleCommandFor(owner, displayable, command);

        // This is the storage-full alert that checkPendingUploads shows for a single item, after
        // it has already unmarked everything; confirming only goes back.
        if (displayable == ApiRequest.getSingleUploadAlert(owner)) {
            if (command == Commands.confirmCommand) {
                ApiRequest.getMidletFor(owner).setDisplayable(
                        ApiRequest.getMidletFor(owner).getPreviousDisplayable());
            }
        }
        else if (displayable == ApiRequest.getMultiUploadAlert(owner)) {
            // multi screen handler
            if (command == Commands.screenCommand) {
                // deselect items so they don't get uploaded
                MediaEntity mediaStub = null;
                Vector markedMedia = ApiRequest.getModelFor(owner)
                        .getUploadableEntities();
                // Deselects each marked video (type 1) that still needs an upload, and fires
                // mark_status so the gallery redraws that item.
                for (int i = 0; i < markedMedia.size(); i++) {
                    mediaStub = (MediaEntity) markedMedia.elementAt(i);

                    if (mediaStub.getMediaType() == 1
                            && ApiRequest.getModelFor(owner).isUploadNeeded(mediaStub.getLocator(), mediaStub.getMediaType())
                            && mediaStub.getSelected()) {

                        mediaStub.setSelected(false);
                        ApiRequest.getModelFor(owner).markChanged();
                        ApiRequest.getModelFor(owner).fireChange("mark_status", mediaStub);

                    }
                }
                // If media remain, transitionToDestinationUpload is entered again for the current
                // destination, so the pending-video check runs on what is left; with nothing left,
                // the previous screen returns.
                if (ApiRequest.getModelFor(owner).getUploadableEntities().size() != 0) {
                    ApiRequest.transitionToDestination(owner, ApiRequest.getModelFor(owner)
                            .getCurrentDestination().getDestination());
                }
                else {
                    ApiRequest.getMidletFor(owner).setDisplayable(
                            ApiRequest.getMidletFor(owner).getPreviousDisplayable());
                }

            }
            else if (command == Commands.secondaryBackCommand) {
                ApiRequest.getMidletFor(owner).setDisplayable(
                        ApiRequest.getMidletFor(owner).getPreviousDisplayable());
            }
        }
        else if (displayable == ApiRequest.getUploadAlert(owner)) {
            // Confirm goes to DESTINATION_PASSWORD_STATE, where setState unmarks the media type
            // that the MEDIA_DETAILS check flagged as blocked before opening the details.
            if (command == Commands.confirmCommand) {
                // upload the media that can be uploaded
                owner.setState(ApiRequest.DESTINATION_PASSWORD_STATE);
            }
            else if (command == Commands.cancelCommand) {
                // go back to media gallery (refresh states)
                owner.setState(ApiRequest.INIT_STATE);
            }
        }
        else if (displayable == ApiRequest.getMediaGalleryFor(owner)
                && command == ApiRequest.playCommand) {
            final String locator = ApiRequest.getMediaGalleryFor(owner).getSelectedName();
            int type = MediaEntity.detectMediaType(locator);
            // Only videos are played; the gallery type is read again inside the thread, since the
            // gallery may have been released or rebuilt in the meantime.
            if (type == 1) {
                Thread t = new Thread() {

                    public void run() {
                        if (ApiRequest.getMediaGalleryFor(CommandTask.getOwner(CommandTask.this)) instanceof FullScreenMediaGallery) {
                            (new VideoPlayerScreen(ApiRequest.getMidletFor(CommandTask.getOwner(CommandTask.this)))).play(locator);
                        }
                    }
                };
                t.start();
            }
        }
        else if (displayable == ApiRequest.getConfirmAlert(owner)) {
            // Answers the cancel-pending-uploads alert. CANCEL_PENDING_UPLOADS removed the gallery
            // commands, so they are assigned again before INIT_STATE.
            if (command == Commands.screenCommand) {
                // reset sync
                ApiRequest.getModelFor(owner).resetSync();
            }
            else if (command == Commands.secondaryBackCommand) {
                // resume the held connection
                ApiRequest.getModelFor(owner).resumeCurrentConnection();
            }

            // continue!
            ApiRequest.assignGalleryCommandsFor(owner);
            owner.setState(ApiRequest.INIT_STATE);
        }
        else if (displayable == ApiRequest.getCurrentUploadScreen(owner)) {
            // preview screen
            if (command == ApiRequest.markCommand) {
                owner.markForUpload(ApiRequest.getSelectedLocator(owner));
            }
            else if (command == ApiRequest.unmarkCommand) {
                owner.unmarkForUpload(ApiRequest.getSelectedLocator(owner));
            }
            else if (command == Commands.exitCommand) {
                // free up resources
                ApiRequest.setPreviewView(owner, (MediaPreviewCustomItem) null);
                ApiRequest.setUploadScreen(owner, (OverlayForm) null);
                // The worker is set to null so that updatePreviewMediaView starts a new one, sized
                // to the next preview item.
                if (ApiRequest.getPreviewWorker(owner) != null) {
                    ApiRequest.getPreviewWorker(owner).stop();
                }
                // will be recreated when new View is created
                ApiRequest.setPreviewWorker(owner, (MediaLoaderThread) null);
                owner.setState(ApiRequest.INIT_STATE);
            }
        }

        else if (displayable == ApiRequest.getMediaGalleryFor(owner)) {
            // main menu options

            // if a destination menu item is selected....
            if (ApiRequest.getCommandDestinations(owner).containsKey(command)) {
                // assignMediaGalleryCommands maps each destination command, the direct one and the
                // submenu copy alike, to its destination id.
                String destinationId = (String) ApiRequest.getCommandDestinations(owner)
                        .get(command);
                ApiRequest.transitionToDestination(owner, destinationId);

            }
            else if (command == ApiRequest.getPcCommand(owner)) {
                ApiRequest.startPostcardUploadFor(owner, controller);
            }
            else if (command == ApiRequest.getZoomCommand(owner)) {
                // Each media menu command passes its own code, 500 to 504, to
                // handleDestinationError, which stores it as the model's sort mode and rebuilds
                // the gallery through INIT_STATE.
                owner.handleDestinationError(500);
            }
            else if (command == ApiRequest.getRotateCommand(owner)) {
                owner.handleDestinationError(501);
            }
            else if (command == ApiRequest.getShareCommand(owner)) {
                owner.handleDestinationError(502);
            }
            else if (command == ApiRequest.getEditCommand(owner)) {
                owner.handleDestinationError(503);
            }
            else if (command == ApiRequest.getTagCommand(owner)) {
                owner.handleDestinationError(504);
            }
            // delete media
            else if (command == ApiRequest.getDeleteCommand(owner)) {
                // handleCommand has just built the alert shown here: the no-selection alert when
                // the selected or a marked item has status 22, otherwise the delete confirmation.
                // anyUploadingMarked is evaluated again to make the same choice.
                try {
                    // prevent deletion of uploading media
                    if (ApiRequest.anyUploadingMarkedFor(owner)) {
                        ApiRequest.getMidletFor(owner).showDisplayable(
                                ApiRequest.getErrorAlertFor(owner));
                    }
                    else {
                        ApiRequest.getMidletFor(owner).showDisplayable(
                                ApiRequest.getCancelAlertFor(owner));
                    }
                }
                catch (Exception e) {
                    ApiRequest.getLogFor(owner).info("_cmdDelete exception " + e.toString());
                    e.printStackTrace();
                }
            }
            else if (command == Commands.helpCommand) {
                // infoForm was built by getRetryForm inside handleCommand for this same command.
                ApiRequest.getMidletFor(owner).setDisplayable(
                        ApiRequest.getInfoFormFor(owner));
            }
            else if (command == Commands.exitPlayerCommand) {
                // EXIT command: show options
                ApiRequest.getMidletFor(owner).setDisplayable(
                        ApiRequest.getExitFormFor(owner));
            }
        }

        else if (displayable == ApiRequest.getDestinationAlertFor(owner)) {
            if (command == Commands.confirmCommand) {
                // The gallery commands were removed when this alert was shown; they are restored
                // unless the MIDlet runs in the background.
                if (!PixotaMIDlet.inBackground) {
                    ApiRequest.assignGalleryCommandsFor(owner);
                }
                ApiRequest.getModelFor(owner).markDestinationShown();

                String destinationId = ApiRequest.getModelFor(owner)
                        .getCurrentDestination().getDestination();
                // For a postcard in the background, the first marked media or the invocation URL
                // is used; otherwise the gallery selection goes through
                // transitionToPostcardUpload. Other destinations re-enter
                // transitionToDestinationUpload, which now skips the alert because the description
                // is marked as shown.
                if (destinationId.equals("PC")) {
                    if (PixotaMIDlet.inBackground) {
                        ApiRequest.startPostcardFirst(owner, controller);
                    }
                    else {
                        ApiRequest.transitionToPostcardFor(owner, controller);
                    }

                }
                else {
                    ApiRequest.transitionToDestination(owner, destinationId);
                }

            }
        }
        else if (displayable == ApiRequest.getDismissAlertFor(owner)) {
            // dismiss upload
            if (command == Commands.dismissCommand) {
                // A user dismiss returns to the previous screen, while the timed closeMessageAlert
                // unmarks all media and rebuilds the gallery instead.
                owner.closeDismissAlert();
            }
        }

        else if (displayable == ApiRequest.getAuthFailAlertFor(owner)) {
            if (command == Commands.screenCommand) {
            	 // Retry reopens the credentials form. CHECK_AUTHENTICATION falls through in
            	 // setState to the same form, and authForm was cleared on submit, so a fresh form
            	 // is built.
            	 if(ApiRequest.getStateFor(owner) == ApiRequest.JSR211_AUTHENTICATION_STATE) {
                     owner.setState(ApiRequest.JSR211_AUTHENTICATION_STATE);
                }
            	 else {
	                   // start authentication again
	                   owner.setState(ApiRequest.CHECK_AUTHENTICATION);
            	 }
            }
            else if (command == Commands.secondaryBackCommand) {
            	// In the JSR 211 flow, Back returns to the invocation screen; otherwise the sync
            	// is reset and the gallery is rebuilt.
            	if(ApiRequest.getStateFor(owner) == ApiRequest.JSR211_AUTHENTICATION_STATE) {
                     owner.goBackToJsr211Screen();
                }
            	else {
	                   // go back to media gallery (refresh states)
	                ApiRequest.getModelFor(owner).resetSync();
	                owner.setState(ApiRequest.INIT_STATE);
            	}
            }
        }
       else if (displayable == ApiRequest.getMidletFor(owner)
               .getServiceDeniedAlert()) {
           // dismiss service denied alert
           if (command == Commands.dismissCommand) {
        	   if(ApiRequest.getStateFor(owner) == ApiRequest.JSR211_AUTHENTICATION_STATE) {
                   owner.goBackToJsr211Screen();
              }
        	   else {
        	            // go back to media gallery (refresh states)
                        owner.setState(ApiRequest.INIT_STATE);
        	   }
                   // onModelEvent pointed this alert's listener at the controller for the denial;
                   // after dismissal it is handed back to the MIDlet.
                   ApiRequest.getMidletFor(owner).getServiceDeniedAlert()
                           .setCommandListener(ApiRequest.getMidletFor(owner));
           }

       }

        // Reached after every dispatch path, including displayables that match no branch.
        ApiRequest.setCommandsEnabled(owner, true);
    }

    /**
     * Lets the play thread's anonymous class read the owner field.
     */
    public static ApiRequest getOwner(CommandTask task) {
        return task.owner;
    }

}
