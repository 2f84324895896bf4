// Stand-in for io.branch.referral.BranchError of the Branch deep-linking SDK. It is the error type of
// Branch.BranchReferralInitListener; the stand-in Branch never reports an error, so it has no members.
package io.branch.referral;

public class BranchError {

    private BranchError() {
    }
}
