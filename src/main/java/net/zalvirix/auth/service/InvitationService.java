/*
 * Creates, sends and accepts scope invitations. On add, the inviter comes from the security
 * context and the scope from the request's AUTH_SCOPE header, and the invitation starts unaccepted
 * with a due date a configured number of minutes ahead. After the add, an email with a templated
 * link is sent in the inviter's preferred language. Acceptance checks state and expiry before
 * saving the flag, while addUserToScope separately joins the user behind the invited email to the
 * scope.
 */
package net.zalvirix.auth.service;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.exception.InvitationException;
import net.zalvirix.auth.form.InvitationForm;
import net.zalvirix.auth.mail.MailSender;
import net.zalvirix.auth.model.InvitationModel;
import net.zalvirix.auth.repository.InvitationRepo;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.annotations.DeleteStrategy;
import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemForAddContainsIdException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.service.AbstractPaginationService;
import net.zalvirix.shared.utils.bean_copier.BeanCopier;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(model = InvitationModel.class, form = InvitationForm.class, repo = InvitationRepo.class)
@DeleteStrategy(2)

public class InvitationService extends AbstractPaginationService<InvitationModel, Long> {

    public InvitationService(WebContext holder) {
        super(holder);
    }

    /**
     * The scope is resolved with fullAccess false for the inviter's id, and any incoming inviter,
     * accepted flag, scope and dates are overwritten before the parent's preAdd.
     */
    @Override
    public InvitationModel preAdd(InvitationModel object) throws ItemForAddContainsIdException {
        var inviter = getBean(BeanCopier.class)
                .copy(getBean(SecurityUtils.class).get().getUserData(), UserData.class);
        var scope = this.getBean(AuthScopeService.class)
                .getScopeFromRequest(getContext().getRequest(), inviter.getId(), false);
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The due date is counted from a fresh Date; with the default 43200 minutes it falls 30
        // days later.
        calendar.add(Calendar.MINUTE, getInvitationDuration());
        object.setInviter(inviter);
        object.setAccepted(false);
        object.setScope(scope);
        object.setDate(now);
        object.setDateDue(calendar.getTime());
        return super.preAdd(object);
    }

    /**
     * The email is built from the added invitation, whose id becomes the link's query parameter.
     */
    @Override
    public InvitationModel afterAdd(InvitationModel object) {
        sendInvitationEmail(object);
        return super.afterAdd(object);
    }

    /**
     * Returns true or throws: an invitation already accepted and one whose due time has passed are
     * both rejected with InvitationException; scope membership is not granted here.
     */
    public Boolean accept(InvitationModel invitation) {
        var accepted = invitation.getAccepted();
        if (accepted) {
            throw new InvitationException("global.exceptions.invitation_already_accept");
        }
        Date currentDate = new Date();
        if (invitation.getDateDue().toInstant().isBefore(currentDate.toInstant())) {
            throw new InvitationException("global.exceptions.invitation_expired");
        }
        invitation.setAccepted(true);
        save(invitation);
        return true;
    }

    /**
     * Lists the current user's accepted invitations as inviter; Pageable.ofSize yields the first
     * page with at most limit items.
     */
    public List<InvitationModel> getMyAcceptInvitation(Long from, Integer limit, Integer page) {
        var inviter = getBean(BeanCopier.class)
                .copy(getBean(SecurityUtils.class).get().getUserData(), UserData.class);
        return getRepository()
                .filteredData(getFilterImpl()
                                .eq("inviter", inviter)
                                .and(getFilterImpl().eq("accepted", true)),
                        Pageable.ofSize(limit))
                .getContent();
    }

    /**
     * The invited user is looked up by the invitation email as login, throwing
     * ItemNotFoundException with that email if absent; an existing membership is left alone, so
     * repeated calls do not add another.
     */
    public void addUserToScope(InvitationModel invitation) {
        var user = this.getBean(ProfilePageService.class).findByLogin(invitation.getEmail()).orElseThrow(() -> ItemNotFoundException.fromId(invitation.getEmail()));
        var scope = invitation.getScope();
        if (!getBean(UserInScopeService.class).isRelationExist(user, scope)) {
            getBean(UserInScopeService.class).generateAndSave(user, scope);
        }
    }

    /**
     * Sends one mail to the invitation email, with the title translation and the template both
     * chosen by the inviter's preferred language.
     */
    private void sendInvitationEmail(InvitationModel object) {
        String inviteUrl = generateInviteUrl(object);
        String content = prepareEmailContent(object, inviteUrl);

        String lang = object.getInviter().getPreferredLanguage();
        String title = getContext().getMessageTranslation("email.invitation.title", lang);

        this.getBean(MailSender.class)
                .sendMail(Collections.singletonList(object.getEmail()), content, title);
    }

    /**
     * Fills the inviter's login and the link into the template at <language>/invitation.html, e.g.
     * en/invitation.html.
     */
    private String prepareEmailContent(InvitationModel invitation, String inviteUrl) {
        Map<String, String> templateModel = new HashMap<>();
        templateModel.put("inviter", invitation.getInviter().getLogin());
        templateModel.put("invitationLink", inviteUrl);
        String path = invitation.getInviter().getPreferredLanguage() + "/invitation.html";
        return getBean(MailSender.class).processHtmlTemplate(path, templateModel);
    }

    /**
     * Joins the scope url, the info path and the id, e.g. with the default path and id 7: <scope
     * url>/invitation/info?id=7.
     */
    private String generateInviteUrl(InvitationModel object) {
        var scope = object.getScope();
        String baseUrl = scope.getUrl();
        return baseUrl + getInvitationInfoPath() + "?id=" + object.getId();
    }

    // duration in minutes
    private int getInvitationDuration() {
        // The default of 43200 minutes equals 30 days.
        return getContext().getEnv("invitation.duration", 43200);
    }

    /**
     * Path placed between the scope url and the id query in invite links, configurable through
     * app.invitation.info.path.
     */
    private String getInvitationInfoPath() {
        return getContext().getEnv("app.invitation.info.path", "/invitation/info");
    }
}
