package com.m123.chat.android.library.fragment.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class ContentAlbumDialogFragment extends DialogFragment {

    //---------
    // MESSAGE
    //---------
    private WeakRefHandler weakRefHandler;
    private static final int MSG_TYPE_DECLARE_CONTENT_AS_PICTURE_PROFILE = 1;
    private static final int MSG_TYPE_MOVE_CONTENT_IN_OTHER_ALBUM = 2;
    private static final int MSG_TYPE_DELETE_CONTENT_ALBUM = 3;
    private static final int MSG_TYPE_TOAST_ERROR = 4;

    //-----
    // BLL
    //-----
    private Manager manager;
    
    //-----------
    //BEAN CHAT
    //-----------
    private Content content;
    private int contentStatus;

    //dialog_fragment_content_album
    private Button buttonClose;
    private RelativeLayout relativeLayoutContentAlbumDialog1;
    private RelativeLayout relativeLayoutContentAlbumDialog2;
    private RelativeLayout relativeLayoutContentAlbumDialog3;
    private ProgressBar progressBarWait;

    public static ContentAlbumDialogFragment newInstance(Content content, int contentStatus) {
        ContentAlbumDialogFragment contentModerationDialogFragment = new ContentAlbumDialogFragment ();
        // Set arguments
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate and the ones put in the broadcasts.
        args.putParcelable("BUNDLE_DATA_ALBUM_CONTENT", content);
        args.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
        contentModerationDialogFragment.setArguments(args);
        return contentModerationDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //On initialise les arguments
        if(getArguments() != null) {
            content = getArguments().getParcelable("BUNDLE_DATA_ALBUM_CONTENT");
            // If the key is absent, getInt yields 0. That value is treated as "not 2" for the
            // label and becomes 1 when moved.
            contentStatus = getArguments().getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
        }
        //Bll
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //On cache le titre de la Dialog
        try{
            // requestFeature has to run before the dialog content is set, which is why it comes
            // before the layout is inflated here.
            if(getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        catch(NullPointerException e){
        }

        //Scene
        View view = inflater.inflate(R.layout.dialog_fragment_content_album, container);
        
        // Components must be bound before the listeners are attached, because onClickListener
        // dereferences the row and button fields.
        initComponents(view);
        initHandler();
        onClickListener();
        return view;
    }
    
    //--------------------------------------------------------------------------------------------
    //Initialization of UI components
    //--------------------------------------------------------------------------------------------
    private void initComponents(View view) {
        //Components
        TextView textViewContentAlbumDialogTitle = (TextView) view.findViewById(R.id.textViewContentAlbumDialogTitle);
        TextView textViewContentAlbumDialog1 = (TextView) view.findViewById(R.id.textViewContentAlbumDialog1);
        TextView textViewContentAlbumDialog2 = (TextView) view.findViewById(R.id.textViewContentAlbumDialog2);
        TextView textViewContentAlbumDialog3 = (TextView) view.findViewById(R.id.textViewContentAlbumDialog3);
        buttonClose = (Button) view.findViewById(R.id.buttonClose);
        relativeLayoutContentAlbumDialog1 = (RelativeLayout) view.findViewById(R.id.relativeLayoutContentAlbumDialog1);
        relativeLayoutContentAlbumDialog2 = (RelativeLayout) view.findViewById(R.id.relativeLayoutContentAlbumDialog2);
        relativeLayoutContentAlbumDialog3 = (RelativeLayout) view.findViewById(R.id.relativeLayoutContentAlbumDialog3);
        
        View viewContentAlbumDialog1 = view.findViewById(R.id.viewContentAlbumDialog1);
        
        progressBarWait = (ProgressBar) view.findViewById(R.id.progressBarWait);

        //Type 0 : photo
        if(content.getType() == 0) {
            textViewContentAlbumDialogTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.textViewContentPhotoAlbumTitle)));
            textViewContentAlbumDialog1.setText(ChatApplication.getInstance().getString(R.string.textViewMoveContentPhotoAsPictureProfile));
            
            relativeLayoutContentAlbumDialog1.setVisibility(View.VISIBLE);
            viewContentAlbumDialog1.setVisibility(View.VISIBLE);
        }
        else {
            textViewContentAlbumDialogTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.textViewContentVideoAlbumTitle)));
            
            relativeLayoutContentAlbumDialog1.setVisibility(View.GONE);
            viewContentAlbumDialog1.setVisibility(View.GONE);
        }
        
        // Status 2 shows the "move to private" label and every other status shows "move to
        // public". This matches the toggle in moveContentInOtherAlbum.
        if(contentStatus == 2) {
            textViewContentAlbumDialog2.setText(ChatApplication.getInstance().getString(R.string.textViewMoveContentInPrivateAlbum));
        }
        else {
            textViewContentAlbumDialog2.setText(ChatApplication.getInstance().getString(R.string.textViewMoveContentInPublicAlbum));
        }
        textViewContentAlbumDialog3.setText(ChatApplication.getInstance().getString(R.string.textViewContentAlbumDelete));
        
      	ArrayList<TextView> listTextView = new ArrayList<>(
                Arrays.asList(textViewContentAlbumDialogTitle, textViewContentAlbumDialog1, textViewContentAlbumDialog2, textViewContentAlbumDialog3));
      	ViewUtils.updateTypeFace(listTextView);
      	// The list only served to pass the views to updateTypeFace and is emptied afterwards.
      	listTextView.clear();
    }

    //--------------------------------------------------------------------------------------------
    //Listener
    //--------------------------------------------------------------------------------------------
    private void onClickListener() {
        //Bouton de fermeture de la fenêtre de dialogue.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    //On referme la fenêtre de dialogue et on la détruit
                    dismiss();
                } catch (Exception e) {
                }
            }
        });

        //Transformer la photo déclarée en photo de profil
        relativeLayoutContentAlbumDialog1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declareContentToPictureProfile();
            }
        });

        //Déplacer la photo dans l'autre album
        relativeLayoutContentAlbumDialog2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveContentInOtherAlbum();
            }
        });

        //Photo que l'on souhaite supprimer de l'album
        relativeLayoutContentAlbumDialog3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogDeleteContentAlbum();
            }
        });
    }

    /*
    * Affichage d'une boite de dialogue intermédiaire pour demander confirmation suite au clic sur
    * un bouton de suppression de photo/vidéo de l'album
    * */
    private void showDialogDeleteContentAlbum() {
        //On demande à l'utilisateur de valider la suppression de la photo ou vidéo
        String dialogTitle = getString(R.string.textViewContentAlbumDelete);
        // The confirmation text follows the content type: photo for type 0, video otherwise.
        String dialogMessage = getString((content.getType() == 0) ?
                R.string.textViewContentPhotoAlbumDeleteConfirm : R.string.textViewContentVideoAlbumDeleteConfirm);

        String strNo = getString(R.string.dialogDeletePictureProfileNo);
        String strYes = getString(R.string.dialogDeletePictureProfileYes);

        //Si l'utilisateur veut supprimer sa photo ou vidéo de l'album
        DialogInterface.OnClickListener dialogClickListenerDeleteCurrentPictureProfile = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //On supprime la photo ou vidéo de l'album
                deleteContentAlbum();
                // The delete runs on its own thread, so the confirmation dialog closes right away
                // while the request is still in progress.
                dialog.cancel();
            }
        };

        //Si l'utilisateur ne souhaite pas supprimer sa photo
        DialogInterface.OnClickListener dialogClickListenerCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };

        //--------------------------------------------------------------------------------------------
        //création et affichage de la boite de dialogue
        //--------------------------------------------------------------------------------------------
        if (getActivity() != null) {
            AlertDialog alertDialog = DialogUtils.createStandardAlertDialog(getActivity(),
                    dialogTitle, dialogMessage, strYes, dialogClickListenerDeleteCurrentPictureProfile, strNo, dialogClickListenerCancel, false);

            if (alertDialog != null) {
                alertDialog.show();
            }
        }
    }

    /*
     * Modifier la disposition des éléments de la vue si un traitement est en cours
     * */
    private void setVisibilityAndEnableView(boolean isLoading) {
        ArrayList<RelativeLayout> listRelativeLayout = new ArrayList<>(
                Arrays.asList(relativeLayoutContentAlbumDialog1, relativeLayoutContentAlbumDialog2, relativeLayoutContentAlbumDialog3));
        // The rows are enabled exactly when no request is running.
        ViewUtils.setEnabled(listRelativeLayout, !isLoading);

        ViewUtils.activeProgressBar(progressBarWait, isLoading);
    }

    /*
     * Suppression de la photo via la couche métier
     * */
    private void deleteContentAlbum() {
        // The rows are disabled and the progress bar is shown before the worker starts, so a
        // second tap cannot launch a parallel request. Only updateView re-enables them.
        setVisibilityAndEnableView(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Suppression de la photo via la couche métier
                    manager.removeContentAlbum(content);
                    //On notifie l'utilisateur que sa demande de suppression a été traitée
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_DELETE_CONTENT_ALBUM;
                    // getHandler returns null until initHandler has run in onCreateView. In that
                    // case the result is not delivered.
                    if(getHandler() != null) {getHandler().sendMessage(msg);}
                } catch (Exception e) {
                    // When the business call throws, no message is posted. The rows stay disabled
                    // and the progress bar keeps showing until the dialog is closed.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*
     * Transformation de la photo/vidéo de l'album en photo de profil via la couche métier
     * */
    private void declareContentToPictureProfile() {
        setVisibilityAndEnableView(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Promotion de la photo en photo de profil via la couche métier
                    int error = manager.declareContentToPictureProfile(content);

                    //La photo a bien été ajoutée à la liste des photos à modérer ou il y a eu une erreur
                    String msgError = "";
                    if(error != 0) {
                        // Error code 0 means success. 4003 maps to the "already in moderation"
                        // text, and any other non-zero code maps to the generic HTTP failure text.
                        if(error == Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION) {
                            // The text is resolved on the worker thread and handed over in
                            // msg.obj, so the UI thread only has to show it.
                            msgError = getString(R.string.uploadPictureAlreadyModeration);
                        }
                        else {
                            msgError = getString(R.string.httpFailure);
                        }
                    }
                    Message msg = new Message();
                    // The message type depends only on whether an error text was set, so success
                    // is any code for which msgError stays empty.
                    if(!TextUtils.isEmpty(msgError)) {
                        msg.obj = msgError;
                        msg.arg1 = MSG_TYPE_TOAST_ERROR;
                    }
                    else {
                        msg.arg1 = MSG_TYPE_DECLARE_CONTENT_AS_PICTURE_PROFILE;
                    }
                    if(getHandler() != null) {getHandler().sendMessage(msg);}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*
     * Déplacer la photo/vidéo dans l'autre album via la couche métier
     * */
    private void moveContentInOtherAlbum() {
        setVisibilityAndEnableView(true);
        // This toggles between status 1 and status 2. Any other value, including the default 0,
        // becomes 1.
        final int newStatus = (contentStatus == 1) ? 2 : 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Déplacement de la photo dans l'autre album via la couche métier
                    manager.moveContentAlbum(content, newStatus);
                    //On notifie l'utilisateur que sa demande de déplacement a été traitée
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_MOVE_CONTENT_IN_OTHER_ALBUM;
                    if(getHandler() != null) {getHandler().sendMessage(msg);}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    //--------------------------------------------------------------------------------------------
    //Handler
    //--------------------------------------------------------------------------------------------
    /*Initialisation du handler
    * */
    private void initHandler() {
        // onCreateView can run again on the same fragment instance. The existing handler is then
        // kept and only repointed, so messages already queued still reach this fragment.
        if(weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        }
        else {
            weakRefHandler.setTarget(this);
        }
    }
    
    /*Ce handler va permettre, suite au traitement Asynchrone, de mettre à jour les vues.
    * Le flag MSG_TYPE indique le traitement que l'on vient d'effectuer.
    * L'objet msg contient les informations nécessaires à la mise à jour des vues
    * */
    private void updateView(Message msg) {
        if(msg != null)	{
            //Regarde le type de traitement que l'on vient d'effectuer
            int msgType = msg.arg1;
            
            switch (msgType) {
                // A successful promotion shows no toast. The activity is told through the
                // broadcast and the dialog closes.
                case MSG_TYPE_DECLARE_CONTENT_AS_PICTURE_PROFILE:
                    //La photo a été déclarée en photo de profil, on n'affiche pas de Toast de validation
                    setVisibilityAndEnableView(false);
                    //On notifie l'Activity pour lui signifier que la Dialog va se fermer après avoir fini de
                    //traiter sa demande qui s'est exécutée en Background
                    Intent intentFinishContentModerationDialog = new Intent("com.m123.chat.android.library.PictureProfileUploadEvent");
                    // Without an activity, the broadcast is skipped but the dialog is still
                    // dismissed.
                    if(getActivity() != null) {getActivity().sendBroadcast(intentFinishContentModerationDialog);}
                    //On n'oublie pas de détruire la fenêtre de dialogue
                    try{dismiss();}catch(Exception e){}
                    break;
                case MSG_TYPE_MOVE_CONTENT_IN_OTHER_ALBUM:
                    //On notifie l'utilisateur que sa demande de déplacement a été traitée
                    setVisibilityAndEnableView(false);

                    //On envoie un Intent pour notifier que le contenu a été déplacé
                    Intent intent = new Intent("com.m123.chat.android.library.ContentAlbumMoveEvent");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("BUNDLE_DATA_ALBUM_CONTENT", content);
                    // The broadcast carries the status the content had before the move, not
                    // newStatus, so receivers see the album it left.
                    bundle.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
                    intent.putExtras(bundle);
                    if(getActivity() != null) {getActivity().sendBroadcast(intent);}
                    //On n'oublie pas de détruire la fenêtre de dialogue
                    try{dismiss();}catch(Exception e){}
                    break;
                case MSG_TYPE_DELETE_CONTENT_ALBUM:
                    //On notifie l'utilisateur que sa demande de suppression a été traitée
                    setVisibilityAndEnableView(false);

                    //On envoie un Intent pour notifier que le contenu a été supprimé
                    Intent intentDelete = new Intent("com.m123.chat.android.library.ContentAlbumDeleteEvent");
                    Bundle bundleDelete = new Bundle();
                    bundleDelete.putParcelable("BUNDLE_DATA_ALBUM_CONTENT", content);
                    // The same extra keys as the arguments are used, so receivers read the content
                    // and status under names identical to those in newInstance.
                    bundleDelete.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
                    intentDelete.putExtras(bundleDelete);
                    if(getActivity() != null) {getActivity().sendBroadcast(intentDelete);}
                    //On détruit la fenêtre de dialogue
                    try{dismiss();}catch(Exception e){}
                    break;
                case MSG_TYPE_TOAST_ERROR :
                    //Affichage du message d'erreur
                    setVisibilityAndEnableView(false);
                    // obj is always the error string set in declareContentToPictureProfile, and it
                    // is only set together with this type.
                    String error = (String) msg.obj;
                    ViewUtils.alert(error);
                    break;
            }
        }
    }

    private Handler getHandler() {
        // This returns the field itself, which is null before the first onCreateView.
        return weakRefHandler;
    }

    private static class WeakRefHandler extends Handler {

        /**
         * "An Activity has a reference to its views, and views have a reference to their activity (the Context).
         * Those references are a problem if the Activity has to be recreated (due to a screen rotation,
         * for example), because the Android OS retains a reference to the old Activity which can't be garbage collected."
         * Aussi il est conseillé de passer par l'utilisation d'une WeakReference lors de la construction d'un Handler
         *
         * Pour cela il est nécessaire de faire de notre Handler une classe static.
         * Cependant, il faut que l'on puisse interagir avec la classe englobante
         * c'est pourquoi nous allons y accéder via un objet WeakReference
         *
         * ATTENTION : "GC (Garbage collector) will collect it any time so it's usually only useful
         * for short term temporary use. "
         */
        private WeakReference<ContentAlbumDialogFragment> weakReference;

        private WeakRefHandler(ContentAlbumDialogFragment contentModerationDialogFragment) {
            // The handler is bound to the main looper, so handleMessage and therefore updateView
            // always run on the UI thread, even though every message is sent from a worker thread.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(contentModerationDialogFragment);
        }

        private void setTarget(ContentAlbumDialogFragment contentModerationDialogFragment) {
            // The old reference is cleared before it is replaced, so the handler never points at
            // two targets.
            weakReference.clear();;
            weakReference = new WeakReference<>(contentModerationDialogFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment is held only weakly. If it has been collected, the message is dropped
            // and no view update, broadcast or dismiss happens.
            ContentAlbumDialogFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }
}
