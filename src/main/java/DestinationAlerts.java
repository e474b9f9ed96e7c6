import java.util.Vector;

/**
 * Builds the Alerts used for various purposes in the destinations list
 */
public class DestinationAlerts {
    /**
     * Creates an alert listing the destinations, marking the ones that are new,
     * with a yes / no choice for the user.
     */
    public static AlertForm createDestinationsAlert(ModelFacade modelFacade) {
        // New destinations are listed first, each with a marker label after its name.
        String[] newDestinationIds = modelFacade.getNewDestinationIds();
        Vector newIds = new Vector(newDestinationIds.length);
        final AlertForm destinationsAlert = new AlertForm(Strings.getString(272), Layout.alert);
        StringBuffer messageText = new StringBuffer();
        messageText.append(Strings.getString(248));
        messageText.append(":\n");
        for (int i = 0; i < newDestinationIds.length; i++) {
            newIds.addElement(newDestinationIds[i]);
            messageText.append("- ");
            messageText.append(modelFacade.getDestinationName(newDestinationIds[i]));
            messageText.append(" <");
            messageText.append(Strings.getString(254));
            messageText.append(">");
            messageText.append("\n");
        }
        String[] destinationIds = modelFacade.getDestinationIds();
        // Older destinations follow; the newline is skipped only for the last array entry, so if
        // that one is new a trailing newline can remain before the closing text.
        for (int i = 0; i < destinationIds.length; i++) {
            if (!newIds.contains(destinationIds[i])) {
                messageText.append("- ");
                messageText.append(modelFacade.getDestinationName(destinationIds[i]));
                if (i < destinationIds.length - 1) {
                    messageText.append("\n");
                }
            }
        }
        messageText.append("\n");
        messageText.append(Strings.getString(245));

        destinationsAlert.addCommand(Commands.screenCommand);
        destinationsAlert.addCommand(Commands.secondaryBackCommand);
        destinationsAlert.addItem(new TextItem(null, messageText.toString(), 0), Layout.alertText);

        return destinationsAlert;
    }

    /**
     * Creates an alert to take a confirmation decision from the user about whether
     * they wish to proceed or not.
     */
    public static AlertForm createConfirmAlert(ModelFacade modelFacade) {
        // Same title and yes/no commands as the list alert, with one fixed message.
        final AlertForm destinationsAlert = new AlertForm(Strings.getString(272), Layout.alert);
        StringBuffer messageText = new StringBuffer();
        messageText.append(Strings.getString(132));
        destinationsAlert.addCommand(Commands.screenCommand);
        destinationsAlert.addCommand(Commands.secondaryBackCommand);
        destinationsAlert.addItem(new TextItem(null, messageText.toString(), 0), Layout.alertText);

        return destinationsAlert;
    }

    /**
     * Creates an information alert with a yes / no choice for the user.
     */
    public static AlertForm createInfoAlert(ModelFacade modelFacade) {
        final AlertForm destinationsAlert = new AlertForm(Strings.getString(272), Layout.alert);
        StringBuffer messageText = new StringBuffer();
        messageText.append(Strings.getString(86));
        destinationsAlert.addCommand(Commands.screenCommand);
        destinationsAlert.addCommand(Commands.secondaryBackCommand);
        destinationsAlert.addItem(new TextItem(null, messageText.toString(), 0), Layout.alertText);

        return destinationsAlert;
    }

}
