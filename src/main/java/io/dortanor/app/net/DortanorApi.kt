/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions. Retrofit generates the
 * implementation, so each call suspends until the response arrives. Methods that declare a DTO
 * return type get the body decoded into that type. The paths are relative and resolve against the
 * base URL the Retrofit instance is built with. Several features span ordered calls, such as
 * attachment upload, device linking, TOTP setup and call signalling, and the caller carries ids
 * from one call into the next. The interface keeps no state.
 */
package io.dortanor.app.net

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface DortanorApi {
    /**
     * Uses an unversioned path, unlike every other route here, which sits under v1.
     */
    @GET("healthz")
    suspend fun health(): HealthResponse

    @GET("v1/auth/me")
    suspend fun me(): MeResponse

    @GET("v1/ice-servers")
    suspend fun iceServers(): IceServersResponse

    /**
     * Returns Unit, so any response body is discarded. Because no retrofit2.Response wrapper is
     * declared, a non-2xx status surfaces as an exception thrown from the suspend call.
     */
    @PUT("v1/devices/encryption-key")
    suspend fun setEncryptionKey(@Body req: EncryptionKeyRequest)

    @GET("v1/crypto/escrow-pubkey")
    suspend fun getEscrowPublicKey(): EscrowKeyResponse

    /**
     * The trailing slash is sent exactly as written, so it must match the server route. Creation
     * returns only ConversationDTO, while getConversation returns ConversationWithMembers.
     */
    @POST("v1/conversations/")
    suspend fun createConversation(@Body req: CreateConversationRequest): ConversationDTO

    @GET("v1/conversations/{id}")
    suspend fun getConversation(@Path("id") id: String): ConversationWithMembers

    @GET("v1/conversations/{id}/device-keys")
    suspend fun listConversationDeviceKeys(@Path("id") id: String): ListDeviceKeysResponse

    @GET("v1/conversations/{id}/messages")
    suspend fun listMessages(
        @Path("id") id: String,
        @Query("before") before: String? = null,
        @Query("limit") limit: Int? = null,
    ): ListMessagesResponse

    @POST("v1/conversations/{id}/messages")
    suspend fun sendMessage(
        @Path("id") id: String,
        @Body req: SendMessageRequest,
    ): MessageDTO

    /**
     * This route is keyed by conversation id, whereas answerCall, sendCallIce, getCall, endCall
     * and attachCallLog are keyed by a call id under v1/calls.
     */
    @POST("v1/conversations/{id}/call/invite")
    suspend fun inviteCall(
        @Path("id") convId: String,
        @Body req: CallInviteRequest,
    ): CallSummaryDTO

    @POST("v1/calls/{id}/answer")
    suspend fun answerCall(
        @Path("id") callId: String,
        @Body req: CallAnswerRequest,
    ): CallSummaryDTO

    @POST("v1/calls/{id}/ice")
    suspend fun sendCallIce(
        @Path("id") callId: String,
        @Body req: CallIceRequest,
    )

    @GET("v1/calls/{id}")
    suspend fun getCall(@Path("id") callId: String): CallSummaryDTO

    @POST("v1/calls/{id}/end")
    suspend fun endCall(
        @Path("id") callId: String,
        @Body req: CallEndRequest,
    ): CallSummaryDTO

    @POST("v1/calls/{id}/call-log")
    suspend fun attachCallLog(
        @Path("id") callId: String,
        @Body req: AttachCallLogRequest,
    )

    @POST("v1/conversations/{id}/members")
    suspend fun addMember(
        @Path("id") id: String,
        @Body req: AddMemberRequest,
    )

    /**
     * Retrofit URL-encodes both path values before substituting them into the route.
     */
    @DELETE("v1/conversations/{id}/members/{user_id}")
    suspend fun removeMember(
        @Path("id") id: String,
        @Path("user_id") userId: String,
    )

    @PATCH("v1/conversations/{id}")
    suspend fun renameConversation(
        @Path("id") id: String,
        @Body req: RenameConversationRequest,
    )

    /**
     * syncAck needs a request body, while syncPending takes no arguments.
     */
    @POST("v1/sync/ack")
    suspend fun syncAck(@Body req: AckRequest): AckResponse

    /**
     * Decodes into the same ListMessagesResponse type as listMessages, so one response model
     * serves both the conversation history and the pending sync list.
     */
    @GET("v1/sync/")
    suspend fun syncPending(): ListMessagesResponse

    /**
     * Sends the lookup data as a POST body rather than as query parameters, so it does not appear
     * in the URL.
     */
    @POST("v1/users/lookup")
    suspend fun lookupUser(@Body req: UserLookupRequest): UserLookupResponse

    @GET("v1/profile/")
    suspend fun getMyProfile(): ProfileDTO

    @PATCH("v1/profile/")
    suspend fun patchMyProfile(@Body req: ProfilePatchRequest): ProfileDTO

    @GET("v1/conversations/")
    suspend fun listConversations(): ListConversationsResponse

    /**
     * Like lookupUser, this route sends its input in the request body.
     */
    @POST("v1/users/contact_match")
    suspend fun contactMatch(@Body req: ContactMatchRequest): ContactMatchResponse

    @PUT("v1/devices/push-token")
    suspend fun setPushToken(@Body req: PushTokenRequest)

    /** Устройства текущего пользователя. */
    @GET("v1/devices/me")
    suspend fun listDevices(): ListDevicesResponse

    /**
     * The same KeyBackupBody type serves both GET and PUT, so a fetched backup can be sent back
     * unchanged.
     */
    @GET("v1/keybackup/")
    suspend fun getKeyBackup(): KeyBackupBody

    @PUT("v1/keybackup/")
    suspend fun putKeyBackup(@Body req: KeyBackupBody)

    /** Инвалидация сессии на стороне сервера. */
    @POST("v1/auth/logout")
    suspend fun logout()

    @POST("v1/auth/register")
    suspend fun register(@Body req: RegisterRequest): RegisterResponse

    @POST("v1/auth/login")
    suspend fun login(@Body req: LoginRequest): LoginResponse

    /**
     * Returns Unit. The outcome is reported only through the HTTP status, which Retrofit turns
     * into an exception when it is not 2xx.
     */
    @POST("v1/auth/recover")
    suspend fun recoverPassword(@Body req: RecoverPasswordRequest)

    @PUT("v1/auth/recovery-passphrase")
    suspend fun setRecoveryPassphrase(@Body req: SetRecoveryPassphraseRequest)

    /** 2FA: статус текущего аккаунта. */
    @GET("v1/profile/totp")
    suspend fun totpStatus(): TotpStatusResponse

    /** 2FA: этап 1 — начать настройку. */
    @POST("v1/profile/totp/enroll")
    suspend fun totpEnroll(): TotpEnrollResponse

    /** 2FA: этап 2 — подтвердить кодом, включает 2FA. */
    @POST("v1/profile/totp/verify")
    suspend fun totpVerify(@Body req: TotpVerifyRequest)

    /** 2FA: отключить. DELETE с телом запроса. */
    @HTTP(method = "DELETE", path = "v1/profile/totp", hasBody = true)
    suspend fun totpDisable(@Body req: TotpDisableRequest)

    /** Device linking: the phone prepares a link request. */
    @POST("v1/devices/link/prepare")
    suspend fun prepareDeviceLink(): DeviceLinkPrepareResponse

    /** New device polls with its link token until the phone confirms. */
    @GET("v1/devices/link/status")
    suspend fun deviceLinkStatus(@Query("token") token: String): DeviceLinkStatusResponse

    /** Phone confirms the new device link. */
    @POST("v1/devices/link/confirm")
    suspend fun confirmDeviceLink(@Body req: DeviceLinkConfirmRequest): DeviceLinkConfirmResponse

    /**
     * Uses its own request and response types, separate from the confirm call's types.
     */
    @POST("v1/devices/link/extra-wraps")
    suspend fun putDeviceLinkExtraWraps(@Body req: PutDeviceLinkExtraWrapsRequest): PutDeviceLinkExtraWrapsResponse

    /**
     * The url argument travels as a query value, which Retrofit URL-encodes. refresh is omitted
     * when null.
     */
    @GET("v1/link-preview/")
    suspend fun getLinkPreview(
        @Query("url") url: String,
        @Query("refresh") refresh: Int? = null,
    ): LinkPreviewDTO

    @POST("v1/sync/mark_read")
    suspend fun markRead(@Body req: MarkReadRequest): MarkReadResponse

    @POST("v1/conversations/{id}/messages/{msg_id}/reactions")
    suspend fun addReaction(
        @Path("id") id: String,
        @Path("msg_id") msgId: String,
        @Body req: ReactionRequest,
    )

    @DELETE("v1/conversations/{id}/messages/{msg_id}/reactions")
    suspend fun removeReaction(
        @Path("id") id: String,
        @Path("msg_id") msgId: String,
        @Query("emoji") emoji: String,
    )

    @PATCH("v1/conversations/{id}/messages/{msg_id}")
    suspend fun editMessage(
        @Path("id") id: String,
        @Path("msg_id") msgId: String,
        @Body req: EditMessageRequest,
    ): MessageDTO

    /**
     * The default false is still sent as permanent=false, because Retrofit only omits null query
     * values.
     */
    @DELETE("v1/conversations/{id}/messages/{msg_id}")
    suspend fun deleteMessage(
        @Path("id") id: String,
        @Path("msg_id") msgId: String,
        @Query("permanent") permanent: Boolean = false,
    )

    @POST("v1/conversations/{id}/scheduled")
    suspend fun scheduleMessage(
        @Path("id") id: String,
        @Body req: ScheduleMessageRequest,
    ): ScheduledMessageDTO

    @GET("v1/conversations/{id}/scheduled")
    suspend fun listScheduledMessages(@Path("id") id: String): ListScheduledResponse

    /**
     * Keyed by the scheduled message's own id under a top-level path, not by conversation id. It
     * returns the cancelled ScheduledMessageDTO.
     */
    @DELETE("v1/scheduled/{id}")
    suspend fun cancelScheduledMessage(@Path("id") id: String): ScheduledMessageDTO

    @POST("v1/search/")
    suspend fun globalSearch(@Body req: GlobalSearchRequest): GlobalSearchResponse

    /**
     * Sends no body and expects none, so only the status code matters.
     */
    @POST("v1/conversations/{id}/typing")
    suspend fun publishTyping(@Path("id") id: String)

    @GET("v1/stickers/")
    suspend fun stickerCatalog(): StickerCatalogResponse

    /** Медиа: загрузка вложения — begin, blob, finalize. */
    @POST("v1/attachments/")
    suspend fun beginAttachment(@Body req: AttachmentBeginRequest): AttachmentDTO

    /**
     * An okhttp3.RequestBody bypasses the converter. The caller supplies the bytes and content
     * type directly, between beginAttachment and finalizeAttachment.
     */
    @PUT("v1/attachments/{id}/blob")
    suspend fun uploadAttachmentBlob(
        @Path("id") id: String,
        @Body body: okhttp3.RequestBody,
    ): Unit

    /**
     * Returns AttachmentDTO again, like beginAttachment, so the caller can take the finalized
     * state from this response.
     */
    @POST("v1/attachments/{id}/finalize")
    suspend fun finalizeAttachment(@Path("id") id: String): AttachmentDTO

    @GET("v1/channels/")
    suspend fun listChannels(): ListChannelsResponse

    @GET("v1/channels/{id}")
    suspend fun getChannel(@Path("id") id: String): ChannelDTO

    @POST("v1/channels/")
    suspend fun createChannel(@Body req: CreateChannelRequest): ChannelDTO

    /** Профиль любого пользователя, не только свой. */
    @GET("v1/users/{id}/profile")
    suspend fun getUserProfile(@Path("id") id: String): ProfileDTO

    /** Настройки приватности. */
    @PATCH("v1/profile/privacy")
    suspend fun patchMyPrivacy(@Body req: PrivacyPatchRequest): ProfileDTO

    @GET("v1/blocks/")
    suspend fun listBlocks(): BlocksListResponse

    @POST("v1/blocks/")
    suspend fun createBlock(@Body req: BlockRequest)

    @DELETE("v1/blocks/{id}")
    suspend fun deleteBlock(@Path("id") id: String)

    /**
     * Subscribe and unsubscribe share one path and differ only by HTTP method.
     */
    @POST("v1/channels/{id}/subscribe")
    suspend fun subscribeChannel(@Path("id") id: String)

    @DELETE("v1/channels/{id}/subscribe")
    suspend fun unsubscribeChannel(@Path("id") id: String)

    @GET("v1/channels/{id}/subscribers")
    suspend fun listChannelSubscribers(@Path("id") id: String): ListChannelSubscribersResponse

    /** Автор загружает обёрнутые для получателей ключи канала. */
    @PUT("v1/channels/{id}/key-wraps")
    suspend fun putChannelKeyWraps(
        @Path("id") id: String,
        @Body req: PutChannelKeyWrapsRequest,
    )

    /**
     * Returns the recipients still waiting for key wraps, which putChannelKeyWraps above supplies.
     */
    @GET("v1/channels/{id}/pending-wraps")
    suspend fun listChannelPendingWraps(@Path("id") id: String): ListChannelPendingWrapsResponse

    @POST("v1/channels/{id}/messages")
    suspend fun postChannelMessage(
        @Path("id") id: String,
        @Body req: PostChannelMessageRequest,
    ): ChannelMessageDTO

    /**
     * Pages the same way as listMessages: null before and limit are left out of the query.
     */
    @GET("v1/channels/{id}/messages")
    suspend fun listChannelMessages(
        @Path("id") id: String,
        @Query("before") before: String? = null,
        @Query("limit") limit: Int? = null,
    ): ListChannelMessagesResponse

    /**
     * Publishes the sender key, and getChannelEnvelope reads from the sender-key/envelope path
     * beneath the same route.
     */
    @POST("v1/channels/{id}/sender-key")
    suspend fun publishChannelSenderKey(
        @Path("id") id: String,
        @Body req: PublishChannelSenderKeyRequest,
    ): PublishChannelSenderKeyResponse

    @GET("v1/channels/{id}/sender-key/envelope")
    suspend fun getChannelEnvelope(@Path("id") id: String): ChannelEnvelopeResponse

    @GET("v1/channels/{id}/authors")
    suspend fun listChannelAuthors(@Path("id") id: String): ListChannelAuthorsResponse

    @POST("v1/channels/{id}/authors")
    suspend fun addChannelAuthor(
        @Path("id") id: String,
        @Body req: AddChannelAuthorRequest,
    )

    /**
     * userId is a separate path segment, so removing an author needs both the channel id and the
     * user id.
     */
    @DELETE("v1/channels/{id}/authors/{user_id}")
    suspend fun removeChannelAuthor(
        @Path("id") id: String,
        @Path("user_id") userId: String,
    )

    /**
     * Archiving is a DELETE that still returns the ChannelDTO, so the caller can use the updated
     * channel without another fetch.
     */
    @DELETE("v1/channels/{id}")
    suspend fun archiveChannel(@Path("id") id: String): ChannelDTO

    /**
     * The path id is the conversation the request is posted to. Everything else travels in
     * ForwardMessageRequest.
     */
    @POST("v1/conversations/{id}/messages/forward")
    suspend fun forwardMessage(
        @Path("id") id: String,
        @Body req: ForwardMessageRequest,
    ): MessageDTO

    /** Геоданные: страны и города. */
    @GET("v1/geo/countries")
    suspend fun listCountries(): ListCountriesResponse

    /**
     * Because q and limit have non-null defaults, both are always sent, with limit=20 when the
     * caller does not set it.
     */
    @GET("v1/geo/cities")
    suspend fun searchCities(
        @Query("country") country: String,
        @Query("q") q: String = "",
        @Query("limit") limit: Int = 20,
    ): SearchCitiesResponse

    /**
     * Uploads a photo to the current user's profile. listUserPhotos reads photos for any user id.
     */
    @POST("v1/profile/photos")
    suspend fun addProfilePhoto(@Body req: ProfilePhotoRequest): UserPhotoDTO

    @GET("v1/users/{id}/photos")
    suspend fun listUserPhotos(@Path("id") id: String): ListUserPhotosResponse

    @DELETE("v1/profile/photos/{id}")
    suspend fun deleteProfilePhoto(@Path("id") id: String)

    /**
     * A POST without a body. It returns a ConversationDTO like createConversation.
     */
    @POST("v1/conversations/self")
    suspend fun getOrCreateSelfChat(): ConversationDTO

    @POST("v1/conversations/{id}/delete-for-all")
    suspend fun deleteConversationForAll(@Path("id") id: String)

    /**
     * The id is a device id, as listed by listDevices.
     */
    @POST("v1/devices/{id}/revoke")
    suspend fun revokeDevice(@Path("id") id: String)

    @GET("v1/theme_catalog/")
    suspend fun listThemeCatalog(): ThemeCatalogListResponse

    /**
     * The raw okhttp3.ResponseBody is not decoded. The caller must read and close it, because an
     * unclosed body holds its connection.
     */
    @GET("v1/theme_catalog/{id}/body")
    suspend fun getThemeCatalogBody(@Path("id") id: String): okhttp3.ResponseBody

    @POST("v1/theme_catalog/")
    suspend fun publishTheme(@Body req: ThemeCatalogPublishRequest): ThemeCatalogPublishResponse

    /**
     * Wrapping the result in retrofit2.Response means a non-2xx status does not throw. The caller
     * must check isSuccessful or code itself.
     */
    @PATCH("v1/theme_catalog/{id}")
    suspend fun patchThemeCatalog(
        @Path("id") id: String,
        @Body req: ThemeCatalogPatchRequest,
    ): retrofit2.Response<Unit>

    /**
     * Like patchThemeCatalog, this returns the status as a value instead of throwing on failure.
     */
    @DELETE("v1/theme_catalog/{id}")
    suspend fun deleteThemeCatalog(@Path("id") id: String): retrofit2.Response<Unit>

}
