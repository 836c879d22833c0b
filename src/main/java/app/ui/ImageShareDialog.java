package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import cz.calnora.eet.uctenkovka.QrCodeGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Mode -1 shows the text as a message with an OK button. Mode 0 shows the text's QR code and
 * shares it as a PNG image. Either confirm button is passed to the host activity with the tag.
 */
public class ImageShareDialog extends DialogFragment {

    public interface ShareListener {
        void onDialogConfirmed(String tag);
    }

    public static ImageShareDialog newInstance(String title, String text, int mode) {
        ImageShareDialog fragment = new ImageShareDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        final String text = getArguments().getString("text");
        final int mode = getArguments().getInt("mode");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title);
        final Bitmap qr;
        if (mode == 0) {
            qr = QrCodeGenerator.createQrBitmap(text);
            ImageView image = new ImageView(getActivity());
            image.setImageBitmap(qr);
            builder.setView(image);
        } else {
            qr = null;
            builder.setMessage(text);
        }
        builder.setPositiveButton(mode == 0 ? "Sdílet" : "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mode == 0) {
                    shareImage(qr, title);
                }
                ((ShareListener) getActivity()).onDialogConfirmed(getTag());
            }
        });
        return builder.create();
    }

    /**
     * Writes the image to the cache dir and offers it through the system chooser. The file is
     * handed out by the FileProvider declared in the manifest under <package>.fileprovider.
     */
    private void shareImage(Bitmap bitmap, String title) {
        Context context = getActivity();
        File file = new File(context.getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, title));
    }
}
