/*
 * Shows a participant's header (name, position, organization link, backdrop and rounded avatar)
 * and, when the participant is the signed-in user, lets them replace their photo from the camera
 * or the gallery. loadParticipant gets data from ParticipantTopViewModel through one of two
 * observers, and both feed setHeaderInfo. The photo flow starts with a tap on the avatar, which
 * opens showEditPhotoDialog and then requestCameraCapture or requestMedia. Each of these asks for
 * the missing permission first and is called again from onRequestPermissionsResult once the
 * permission is granted. The picked or captured image comes back through onActivityResult, which
 * stores it in mPhotoUri and opens the post dialog via postPhoto.
 */
package com.galnotro.maa.ui.fragments.base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.displayAlertNoAccessForDigitalMembers
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.dialogs.PostPhotoDialogFragment
import com.galnotro.maa.ui.fragments.events.OrganizationDetailFragment
import com.galnotro.maa.ui.widgets.RoundedCornersImageView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

open class ParticipantTopDetailFragment: BaseTopDetailFragment() {

    /**
     * The image handed to the post dialog; it is assigned in onActivityResult just before
     * postPhoto reads it.
     */
    private var mPhotoUri: Uri? = null
    /**
     * FileProvider URI the camera app writes into; it is created before the camera launches and
     * copied to mPhotoUri when TAKE_PICTURE returns.
     */
    private var mCameraPhotoUri: Uri? = null

    /**
     * Only the cursor observer assigns this; postPhoto passes it on to the dialog.
     */
    var name : String? = null



    /**
     * The participant-specific header is inflated directly into the base layout's top_container
     * (attachToRoot = true), so both layouts share one view tree.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.base_participants_top_detail_fragment, container, false) // Inflate the layout for this fragment
        val viewGroup = view.findViewById<View>(R.id.top_container) as ViewGroup
        inflater.inflate(R.layout.participant_detail_top, viewGroup, true)

        return view
    }

    /**
     * Loading starts here because setHeaderInfo calls requireView, which needs the view created in
     * onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadParticipant()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when (requestCode) {
            // photo chosen from the gallery
            RequestCode.SELECT_PICTURE -> if(resultCode == Activity.RESULT_OK) {
                if(intent != null) {
                    mPhotoUri = intent.data
                    postPhoto()
                }
            }

            // photo taken with the camera
            RequestCode.TAKE_PICTURE -> if(resultCode == Activity.RESULT_OK) {
                // With EXTRA_OUTPUT set, the result intent carries no image, so the photo is read
                // from the URI stored before launch.
                mPhotoUri = mCameraPhotoUri
                postPhoto()
            }
        }
    }

    /**
     * When a grant arrives, the original request is repeated and now passes its permission check.
     * A denial or an empty result array leaves things as they are.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 13: storage permission, 14: camera permission
        if (requestCode == 13) {

            if ((grantResults.size == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                requestMedia()
            }

        }else{

            if ((requestCode == 14) && (grantResults.size == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                requestCameraCapture()
            }
        }
    }

    /**
     * Either observer may fire. The cursor path reads columns by name and does nothing if the
     * cursor is closed or empty.
     */
    fun loadParticipant(){

        val viewModel = ViewModelProvider(this).get(ParticipantTopViewModel::class.java)

        viewModel.loadParticipantTop(this, detailId,
                Observer {cursor ->

                    if(!cursor.isClosed &&  cursor.moveToFirst()){
                        val photoUrl =  cursor.getString(cursor.getColumnIndex("participant_photoUrl"))
                        name =  cursor.getString(cursor.getColumnIndex("participant_fullName"))
                        val organizationName = cursor.getString(cursor.getColumnIndex("organization_name"))
                        val organizationTopLevelOrganizationId = cursor.getString(cursor.getColumnIndex("organization_topLevelOrganizationId"))
                        val organizationId = cursor.getString(cursor.getColumnIndex("organization_id"))
                        val position = cursor.getString(cursor.getColumnIndex("participant_positionTitle"))
                        // The cursor has no separate thumbnail column, so photoUrl serves as both
                        // backdrop and avatar source.
                        setHeaderInfo(photoUrl = photoUrl, fullName = name, organizationName = organizationName,
                                organizationTopLevelOrganizationId = organizationTopLevelOrganizationId, organizationId = organizationId,
                                position = position, thumbnail_url = photoUrl)
                    }
                },
                Observer {participant ->

                    setHeaderInfo(photoUrl = participant?.photo_url, fullName = participant?.full_name, organizationName =  participant?.organizationName, organizationTopLevelOrganizationId = participant?.topLevelOrganizationId,
                    organizationId = participant?.organizationId, position = participant?.positionTitle(), thumbnail_url = participant?.thumbnail_url)
                })
    }

    private fun postPhoto() {
        // The fragment registers itself as the dialog's target with request code 0.
        val postPhotoDialogFragment = PostPhotoDialogFragment.newInstance(mPhotoUri, detailId, name)
        postPhotoDialogFragment.setTargetFragment(this, 0)
        postPhotoDialogFragment.show(fragmentManager)
    }

    /**
     * Both image loads append photoTimestamp, so the current user's freshly uploaded photo gets a
     * distinct URL for a while.
     */
    private fun setHeaderInfo(photoUrl:String?, fullName:String?, organizationName:String?, organizationTopLevelOrganizationId:String?,
                              organizationId: String?,  position:String?, thumbnail_url:String?){


        var photoTimestamp = ""
        val currentUser = User.current
        if(currentUser != null && currentUser.id == detailId){
            val currentTimeMillis = System.currentTimeMillis()
            // 60*60*1000 ms is one hour. For example, with photoTimestamp 5000 and now 3605000 the
            // difference is 3600000, which is not below the limit, so the else branch clears it;
            // one millisecond earlier, "?cid=5000" would be appended.
            if(currentUser.photoTimestamp != null && currentTimeMillis - currentUser.photoTimestamp!! < 60*60*1000){
                photoTimestamp = "?cid=" + currentUser.photoTimestamp
            }else{
                // Clearing and saving means later header loads skip the check and use the plain
                // URLs.
                currentUser.photoTimestamp = null
                currentUser.saveCurrent()
            }


            // The edit badge and the avatar's tap handler are set up only for the user's own
            // profile.
            val imgEdit = requireView().findViewById<CircleImageView>(R.id.edit_photo)
            imgEdit!!.visibility = View.VISIBLE

            val avatar = requireView().findViewById<RoundedCornersImageView>(R.id.participant_detail_avatar)
            avatar!!.setOnClickListener{
                showEditPhotoDialog()
            }
        } else {
            val imgEdit = requireView().findViewById<CircleImageView>(R.id.edit_photo)
            imgEdit!!.visibility = View.GONE
        }

        ImageUtils.loadParticipantDetailsHeaderBackground(photoUrl + photoTimestamp, requireView().findViewById<AppCompatImageView>(R.id.backdrop))

        titleTextView?.text = fullName

        // The subtitle is only set when an organization name exists, and it is styled as a link
        // only when there is a top-level organization id.
        if(organizationName != null){
            subtitle2TextView?.text = organizationName

            if(organizationTopLevelOrganizationId != null){
                subtitle2TextView?.setTextColor(resources.getColor(R.color.main_blue))
                // OR-ing in the underline flag keeps any paint flags already set on the view.
                subtitle2TextView?.paintFlags = (subtitle2TextView?.paintFlags ?: 0) or Paint.UNDERLINE_TEXT_FLAG
                subtitle2TextView?.setOnClickListener {

                    // Digital members get an alert instead of navigating to the organization.
                    if (Toplink.UserDigitalMemberPermission.isDigitalMember()){
                        displayAlertNoAccessForDigitalMembers(activity, "Organisation")
                    }else{
                        var organizationDetailFragment: OrganizationDetailFragment? = null
                        if(organizationId != null) organizationDetailFragment = OrganizationDetailFragment.newInstance(context, organizationId, organizationName)
                        // The context is cast to MainActivity, so this click handler relies on the
                        // fragment being hosted there.
                        val mainActivity = context as MainActivity
                        mainActivity.showDetail(organizationDetailFragment, false)

                        // The tracking call passes its attributes as alternating key/value
                        // strings.
                        Tracker.track(context, "Browse page","page", "Organisation", "entityId", organizationId, "entityName", organizationName, "entityType", "Organisation")
                    }
                }
            }

        }

        subtitle1TextView?.text = position

        // The corner radius comes from a dimension resource and is truncated to whole pixels. The
        // john_doe drawable is passed as the fallback image.
        val dp = resources.getDimension(R.dimen.rounded_corner_image_radius).toInt()
        ImageUtils.loadRoundedCornersImage(thumbnail_url + photoTimestamp, requireView().findViewById<RoundedCornersImageView>(R.id.participant_detail_avatar), R.drawable.john_doe, dp)
    }

    /**
     * The dialog is only built while the fragment has an activity; otherwise every dialog?. call
     * does nothing and nothing is shown.
     */
    private fun showEditPhotoDialog(){
        val activity = activity
        val dialog = if(activity != null) AlertDialog.Builder(activity).create() else null

        dialog?.setTitle("Edit")
        dialog?.setButton(AlertDialog.BUTTON_POSITIVE, "Take photo") { dialogInterface, _ ->
            dialogInterface.dismiss()
            requestCameraCapture()
        }

        dialog?.setButton(AlertDialog.BUTTON_NEUTRAL, "Choose photo") { dialogInterface, _ ->
            dialogInterface.dismiss()
            requestMedia()
        }

        dialog?.show()
    }

    private fun requestMedia() {
        val activity = activity
        // The gallery pick is gated on WRITE_EXTERNAL_STORAGE. Without it, the permission request
        // runs instead, and a grant re-enters this method via onRequestPermissionsResult.
        if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            val choosePhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // The chooser lets the user pick which app returns the image; the result arrives under
            // SELECT_PICTURE.
            startActivityForResult(Intent.createChooser(choosePhoto, "Select image"), RequestCode.SELECT_PICTURE)
        } else{
            requestStoragePermissions()
        }
    }

    private fun requestCameraCapture() {
        val activity = activity
        if (activity != null) {
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission()
            } else {

                // The current time in milliseconds makes each capture file name unique, e.g.
                // camera_123.jpg, so earlier captures are not overwritten.
                val filename = "camera_${System.currentTimeMillis()}.jpg"
                val outputFile = File(context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename)
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                mCameraPhotoUri = FileProvider.getUriForFile(activity, "com.galnotro.maa.fileprovider", outputFile)
                val takePhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri)
                // Without this grant the external camera app could not write to the content URI.
                takePhoto.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(takePhoto, RequestCode.TAKE_PICTURE)
            }
        }
    }

    private fun requestStoragePermissions() {
        val activity = activity
        if (activity == null) return

        // When a rationale is due, permission is requested only if the user taps the Snackbar
        // action. With no view, no request is made at all.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            val myView = view

            if (myView != null) {
                val snack = Snackbar.make(myView, "Storage access permissions are required to upload/download files.", Snackbar.LENGTH_LONG)
                snack.setAction("Okay") {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 13)
                }.show()
            }
        } else {
            // Code 13 routes the grant back to requestMedia in onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 13)
        }
    }

    private fun requestCameraPermission() {
        val activity = activity
        if (activity == null) return

        // This mirrors requestStoragePermissions, but code 14 routes the grant back to
        // requestCameraCapture.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            val myView = view

            if (myView != null) {
                val snack = Snackbar.make(myView, "Camera access permission is required to take photos.", Snackbar.LENGTH_LONG)
                snack.setAction("Okay") {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 14)
                }.show()
            }
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 14)
        }
    }

    companion object{
        /**
         * Each key is the fully qualified class name plus a suffix, e.g.
         * "com.galnotro.maa.ui.fragments.base.ParticipantTopDetailFragment.name", which keeps
         * these argument keys distinct from other classes' keys.
         */
        val CLASS = ParticipantTopDetailFragment::class.java.name
        val ARG_NAME = "$CLASS.name"
        val ARG_PHOTO_URL = "$CLASS.photoUrl"
        val ARG_ORGANIZATION_TOP_LEVEL_ORGANIZATION_ID = "$CLASS.organizationTopLevelOrganizationId"
        val ARG_PARTICIPANT_TOP_LEVEL_ORGANIZATION_ID = "$CLASS.participantTopLevelOrganizationId"
        val ARG_ORGANIZATION_NAME = "$CLASS.organizationName"
        val ARG_ORGANIZATION_ID = "$CLASS.organizationId"
        val ARG_POSITION = "$CLASS.position"
        val ARG_THUMBNAIL_URL = "$CLASS.thumbnail"
        val ARG_EMAIL = "$CLASS.email"
        val ARG_MOBILE = "$CLASS.mobile"
        val ARG_COUNTRY = "$CLASS.country"
        val ARG_PHONE = "$CLASS.phone"
        val ARG_TWITTER = "$CLASS.twitter"
    }

}
