package de.zalronix.mediatrix.client.dialog.operate;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Adds an operator's comment to the comments of a question, stamped with date, time and operator. */
public final class CommentHandling {

    private CommentHandling() {
    }

    /**
     * Appends the comment when insert is true and the comment is not empty; the question's
     * earlier comments stay above it.
     */
    public static void insert(Question question, String comment, boolean insert) {
        if (!insert || question == null || comment == null || comment.trim().isEmpty()) {
            return;
        }
        Operator op = API.getClientAPI().getConnectionAPI().getCurrentOperator();
        StringBuilder sb = new StringBuilder();
        String old = question.getComment();
        if (old != null && !old.isEmpty()) {
            sb.append(old).append("\n\n");
        }
        sb.append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()));
        if (op != null) {
            sb.append(" ").append(op.getName());
        }
        sb.append(":\n").append(comment.trim());
        question.setComment(sb.toString());
    }
}
